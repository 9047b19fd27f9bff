/*
 * Runs the home screen's drafts list end to end, with BackendServer started and reset before each
 * test. The DraftDatabase singleton is also cleared by reflection so each test opens its database
 * anew. start() goes through the launcher, consent and login into MainActivity. startWith() writes
 * drafts straight through the DAO, then restart() rebuilds MainActivity with a fresh database
 * instance, as a later launch would. listed() lays out the RecyclerView tall enough to bind every
 * row and reads their texts, which each test asserts against after its UI actions.
 */
package com.dorrerix.teleprompter.ui.draft

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorrerix.server.BackendServer
import com.dorrerix.teleprompter.AppStarter
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.data.dao.DraftDatabase
import com.dorrerix.teleprompter.data.entities.Draft
import com.dorrerix.teleprompter.ui.MainActivity
import com.dorrerix.teleprompter.ui.dialog.ConfirmDialog
import com.dorrerix.teleprompter.ui.dialog.DraftEditDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shared.modules.teleprompter.user.UserManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * The drafts tab of the home screen against the backend stand-in: adding through the editor,
 * editing, deleting in edit mode, search, the two sort orders, pull-to-refresh sync and an empty
 * save.
 */
@RunWith(RobolectricTestRunner::class)
class DraftTest {

    /**
     * Replaced by restart(), so helpers always read the current activity through it.
     */
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        AppStarter.startBackend()
        BackendServer.reset()
        // Each test has its own files; the database of the previous one is dropped.
        DraftDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /** From the launcher: privacy consent, tourist login, the home screen (its first-run guide left aside). */
    private fun start() {
        val splash = AppStarter.start(AppStarter.launcherIntent())
        AppStarter.pump()
        // single() requires the privacy dialog to be the only dialog shown; tv_agree accepts it.
        AppStarter.shownDialogs().single().findViewById<TextView>(R.id.tv_agree).performClick()
        // follow returns the activity the splash went on to; the cast fails if that is not
        // MainActivity.
        main = AppStarter.follow(splash) as MainActivity
        AppStarter.pump(500)
        // Drains every queued started-activity intent, such as the first-run guide, so later
        // nextStartedActivity checks see only what the test triggers.
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit
    }

    /** The home screen again, as after a restart: the database is opened again from its file. */
    private fun restart() {
        main.finish()
        // Without clearing the singleton the old instance would be reused, and the list would not
        // prove the drafts came back from the file.
        DraftDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppStarter.pump(500)
    }

    private fun view(id: Int): View = main.findViewById(id)

    /** The drafts' texts in list order. */
    private fun listed(): List<String> {
        val list = view(R.id.recyclerView) as RecyclerView
        // Exact 1080 by 20000 specs make every row a laid-out child; with a screen-sized height
        // only visible rows would exist and childCount would fall short.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        // Laid out from the top without scrolling, child order is list order.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvContent).text.toString() }
    }

    private fun editor(): DraftEditDialog =
        main.supportFragmentManager.fragments.filterIsInstance<DraftEditDialog>().single()

    /** Add button → "手动输入" → type [text] → "完成". */
    private fun addThroughEditor(text: String) {
        view(R.id.addTextLayout).performClick()
        // last() is the newest dialog, the chooser opened by the add button.
        AppStarter.findText(AppStarter.shownDialogs().last().window!!.decorView, "手动输入")!!.performClick()
        AppStarter.pump()
        val sheet = editor().requireView()
        sheet.findViewById<EditText>(R.id.draftEditor).setText(text)
        sheet.findViewById<View>(R.id.confirmEdit).performClick()
        AppStarter.pump(500)
    }

    /** Drafts already saved on this device: started once, then written, as an earlier use leaves them. */
    private fun startWith(vararg drafts: Triple<String, Long, Long>) {
        start()
        runBlocking {
            // Drafts are written with the current user's id; each triple gives the text, the
            // constructor value and updateTime, the second serving as creation order in the sort
            // test.
            val dao = DraftDatabase.getDatabase(main).draftDao()
            drafts.forEach { (text, created, modified) ->
                dao.insert(Draft(created).apply { content = text; updateTime = modified; userId = UserManager.getUserId() })
            }
        }
        // The restart makes the list load what was just written rather than what start() showed.
        restart()
    }

    @Test
    fun addedDraftsComeFirstOpenAndSurviveARestart() {
        start()
        addThroughEditor("第一篇")
        // Saving a new draft opens the prompter host on it, with the new id as a non-empty extra.
        val opened = shadowOf(main).nextStartedActivity
        assertEquals("com.dorrerix.teleprompter.ui.detail.TeleprompterHostActivity", opened.component?.className)
        assertTrue(opened.getStringExtra("extra_draftid")!!.isNotEmpty())
        addThroughEditor("第二篇")
        // Newest first: the second draft added is on top.
        assertEquals(listOf("第二篇", "第一篇"), listed())

        restart()
        assertEquals(listOf("第二篇", "第一篇"), listed())
    }

    @Test
    fun editingADraftShowsItsNewTextOnTop() {
        startWith(Triple("旧稿", 100L, 100L), Triple("另一篇", 200L, 200L))
        val draftId = runBlocking {
            // With the default order the last of this page is the one the assertion below expects
            // to read 旧稿.
            DraftDatabase.getDatabase(main).draftDao().loadDrafts(UserManager.getUserId(), 0, 0, 10).last().id
        }
        // as the prompter's edit icon does: the draft is selected, then the editor opens on it
        ViewModelProvider(main).get(DraftViewModel::class.java).queryDraftById(draftId)
        AppStarter.pump()
        DraftEditDialog.create().showDialog(main.supportFragmentManager)
        AppStarter.pump()
        val text = editor().requireView().findViewById<EditText>(R.id.draftEditor)
        assertEquals("旧稿", text.text.toString())
        text.setText("改过的稿")
        editor().requireView().findViewById<View>(R.id.confirmEdit).performClick()
        AppStarter.pump(500)
        // Saving sets a new modified time, so the edited draft moves above the one modified at
        // 200.
        assertEquals(listOf("改过的稿", "另一篇"), listed())
    }

    @Test
    fun deleteInEditModeAfterConfirm() {
        startWith(Triple("留下", 100L, 100L), Triple("删掉", 200L, 200L))
        val list = view(R.id.recyclerView) as RecyclerView
        listed()
        // A long click enters edit mode, and the add button's label changes as checked next.
        list.getChildAt(0).findViewById<View>(R.id.fl).performLongClick()
        AppStarter.pump()
        assertEquals("完成", (view(R.id.tvAddText) as TextView).text.toString())
        // Laid out again so the rows rebound for edit mode are read.
        listed()
        // Row 0 is 删掉, modified at 200, so it sits above 留下.
        list.getChildAt(0).findViewById<View>(R.id.delete).performClick()
        AppStarter.pump()
        val confirm = main.supportFragmentManager.fragments.filterIsInstance<ConfirmDialog>().single()
        // Nothing is removed until the confirm dialog's button is pressed.
        confirm.requireView().findViewById<View>(R.id.confirmBtn).performClick()
        AppStarter.pump(500)
        assertEquals(listOf("留下"), listed())

        restart()
        assertEquals(listOf("留下"), listed())
    }

    @Test
    fun searchNarrowsTheList() {
        startWith(Triple("苹果很甜", 100L, 100L), Triple("香蕉", 200L, 200L), Triple("青苹果", 300L, 300L))
        (view(R.id.etSearch) as EditText).setText("苹果")
        AppStarter.pump(500)
        // Only drafts containing the query remain, still newest first.
        assertEquals(listOf("青苹果", "苹果很甜"), listed())
    }

    /** Typing on while a search runs: the earlier search, answered last, leaves the later one's list. */
    @Test
    fun anEarlierSearchAnsweredLastLeavesTheLaterList() {
        startWith(Triple("苹果", 100L, 100L), Triple("香蕉", 200L, 200L))
        // Holds the disk-I/O tasks that the Room queries are handed to, so the test decides when
        // and in what order they answer.
        val held = CopyOnWriteArrayList<Runnable>()
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) { held += runnable }
        })
        try {
            (view(R.id.etSearch) as EditText).setText("苹")
            AppStarter.pump(200)
            (view(R.id.etSearch) as EditText).setText("香")
            AppStarter.pump(200)
        } finally {
            // Restores the default executor even if typing throws, so later work runs normally.
            ArchTaskExecutor.getInstance().setDelegate(null)
        }
        // the database answers the later query first
        held.reversed().forEach { thread { it.run() }.join(); AppStarter.pump(300) }
        // Only the later query's result may stay on screen.
        assertEquals(listOf("香蕉"), listed())
    }

    @Test
    fun sortsByModifiedOrCreatedTime() {
        startWith(Triple("先建后改", 100L, 300L), Triple("后建", 200L, 200L))
        // Default order is by modified time: 300 above 200.
        assertEquals(listOf("先建后改", "后建"), listed())
        view(R.id.ivSort).performClick()
        view(R.id.tvSortCreate).performClick()
        AppStarter.pump(500)
        // By creation time, 200 is newer than 100, so the order flips.
        assertEquals(listOf("后建", "先建后改"), listed())
        view(R.id.ivSort).performClick()
        view(R.id.tvSortRecent).performClick()
        AppStarter.pump(500)
        assertEquals(listOf("先建后改", "后建"), listed())
    }

    @Test
    fun pullToRefreshSyncsBothWays() {
        start()
        addThroughEditor("本机写的")
        // A draft that exists only on the server for this user.
        BackendServer.putDraft(UserManager.getUserId(), "别处写的")
        val refresh = view(R.id.refreshLayout) as SwipeRefreshLayout
        // the pull gesture ends in the layout's refresh listener
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener
        // Calls the listener directly, as the end of a pull gesture would.
        listener.onRefresh()
        AppStarter.pump(1500)
        // Both ways: the server's draft appears locally and the local one reached the server.
        assertTrue(listed().containsAll(listOf("本机写的", "别处写的")))
        assertTrue(BackendServer.draftTexts(UserManager.getUserId()).contains("本机写的"))
        // The spinner is turned off once the sync finishes.
        assertTrue(!refresh.isRefreshing)
    }

    @Test
    fun savingAnEmptyDraftAddsNothing() {
        startWith(Triple("已有", 100L, 100L))
        view(R.id.addTextLayout).performClick()
        AppStarter.findText(AppStarter.shownDialogs().last().window!!.decorView, "手动输入")!!.performClick()
        AppStarter.pump()
        // Confirm is pressed with the editor left empty.
        editor().requireView().findViewById<View>(R.id.confirmEdit).performClick()
        AppStarter.pump(500)
        assertTrue(main.supportFragmentManager.fragments.none { it is DraftEditDialog })
        assertEquals(listOf("已有"), listed())
        // An empty save opens no prompter host.
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
