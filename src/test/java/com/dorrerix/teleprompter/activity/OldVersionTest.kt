/*
 * Starts the older screens in package activity one by one with Robolectric and follows them:
 * splash to guide to drafts, the draft editor to the recorder, the recorder's speed and timer, the
 * preview's discard and failing save, and the VIP goods. Intents that a screen starts are read
 * from its shadow and then opened with open(). Each step therefore checks both the intent and the
 * screen it leads to. Tests that need a camera first add one through giveFrontCamera(), and those
 * that need a login go through loginThroughSplash().
 */
package com.dorrerix.teleprompter.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Environment
import android.util.Size
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dorrerix.base.BaseValue
import com.dorrerix.server.BackendServer
import com.dorrerix.teleprompter.AppStarter
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.utils.UserUtil
import com.dorrerix.teleprompter.widget.DraftView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.File

/** The older version's screens (package activity), each started directly. */
@RunWith(RobolectricTestRunner::class)
class OldVersionTest {

    /**
     * Read through a getter each time, so it is the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun backend() {
        // Only starts the server and does not reset it, so a test that injects a failure clears it
        // itself.
        AppStarter.startBackend()
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist on return.
     * The default intent carries nothing but the class.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** The older splash logs in as a tourist and leads to its guide. */
    private fun loginThroughSplash(): Activity {
        // SplashActivity here is this package's older splash. Following it must land on
        // GuideActivity, and the activity's own string is the failure message.
        val guide = AppStarter.follow(open(SplashActivity::class.java))
        assertTrue(guide.toString(), guide is GuideActivity)
        return guide
    }

    @Test
    fun splashLogsInAsTouristThenGuideThenDrafts() {
        val guide = loginThroughSplash() as FragmentActivity
        assertTrue(BaseValue.token.isNotEmpty())
        assertNotNull(UserUtil.getUser())

        // "next" on each of the two pages; the last one opens the drafts grid
        for (page in 0..1) {
            // The guide's pages are found by the tags f0 and f1; the !! fails the test if a page's
            // fragment is absent.
            guide.supportFragmentManager.findFragmentByTag("f$page")!!
                .requireView().findViewById<View>(R.id.nextBtn).performClick()
            // Pumps between clicks so each click's effect runs before the next page is looked up.
            AppStarter.pump(100)
        }
        val drafts = shadowOf(guide).nextStartedActivity
        assertEquals(DraftActivity::class.java.name, drafts.component?.className)
        // Opening the drafts also closes the guide.
        assertTrue(guide.isFinishing)
        // The drafts screen is built from the very intent the guide started.
        val grid = open(DraftActivity::class.java, drafts)
        assertNotNull(grid.findViewById<RecyclerView>(R.id.recyclerView))
        assertEquals("添加文稿", grid.findViewById<TextView>(R.id.addText).text.toString())
    }

    @Test
    fun splashGoesOnToTheGuideWhenTouristLoginFails() {
        BackendServer.fail("/login/tourist")
        // The splash must still reach the guide while the tourist login fails, and the token stays
        // empty.
        loginThroughSplash()
        // Cleared at once, because @Before does not reset the server.
        BackendServer.clearFailures()
        assertTrue(BaseValue.token.isEmpty())
    }

    @Test
    fun draftAddedInEditorShowsInGridAndOpensRecorder() {
        giveFrontCamera()
        // Camera, microphone and storage are granted up front so the recorder the editor leads to
        // can start.
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val drafts = open(DraftActivity::class.java)
        drafts.findViewById<View>(R.id.addText_layout).performClick()
        val editIntent = shadowOf(drafts).nextStartedActivity
        // The add button must start the editor with ACTION_ADD, and that intent is then opened
        // unchanged.
        assertEquals(DraftEditActivity.ACTION_ADD, editIntent.action)
        val editor = open(DraftEditActivity::class.java, editIntent)
        editor.findViewById<EditText>(R.id.editText).setText("大家好，今天讲提词器")
        // The counter counts every character, the full-width comma too: 大家好 (3), the comma (1) and
        // 今天讲提词器 (6) make 10.
        assertEquals("10字", editor.findViewById<TextView>(R.id.textInput_counter).text.toString())
        editor.findViewById<View>(R.id.confirm_edit).performClick()

        // the editor hands the new draft to the recorder and closes
        val video = AppStarter.follow(editor)
        assertTrue(video.toString(), video is VideoActivity)
        assertTrue(editor.isFinishing)
        // The recorder's floating text shows the draft just typed.
        assertEquals("大家好，今天讲提词器", video.findViewById<DraftView>(R.id.float_text_view).text.toString())

        // the grid picks the draft up from the database
        val grid = drafts.findViewById<RecyclerView>(R.id.recyclerView)
        // Polls for up to 3000 ms in 50 ms steps, at most 60 rounds, and stops as soon as the
        // adapter holds an item.
        var waited = 0
        while (grid.adapter!!.itemCount == 0 && waited < 3000) { AppStarter.pump(50); waited += 50 }
        assertEquals(1, grid.adapter!!.itemCount)
        assertTrue(AppStarter.texts(grid).toString(), "大家好，今天讲提词器" in AppStarter.texts(grid))
    }

    @Test
    fun editorKeepsTheTypedTextAfterAnotherApp() {
        // An edit of an existing draft: createDate 1, an old text and isEdit set.
        val intent = Intent(app, DraftEditActivity::class.java).setAction(DraftEditActivity.ACTION_EDIT)
            .putExtra("createDate", 1L).putExtra("text", "旧稿").putExtra("isEdit", true)
        val editor = Robolectric.buildActivity(DraftEditActivity::class.java, intent).setup()
        editor.get().findViewById<EditText>(R.id.editText).setText("新打的字")
        // Pause, stop, restart and resume act out leaving for another app and coming back; the
        // typed text must survive this.
        editor.pause().stop().restart().resume()
        assertEquals("新打的字", editor.get().findViewById<EditText>(R.id.editText).text.toString())
    }

    @Test
    fun recorderKeepsItsSpeedAcrossOpens() {
        giveFrontCamera()
        val intent = Intent(app, VideoActivity::class.java).putExtra("createDate", 1L).putExtra("text", "稿")
        // The first recorder is built and then destroyed. The second, opened with the same intent,
        // must therefore show the speed the first one kept.
        val first = Robolectric.buildActivity(VideoActivity::class.java, intent).setup()
        val speed = first.get().findViewById<TextView>(R.id.seek_bar_speed).text.toString()
        first.pause().stop().destroy()
        val second = open(VideoActivity::class.java, intent)
        assertEquals(speed, second.findViewById<TextView>(R.id.seek_bar_speed).text.toString())
        // The bar's progress sits one below the shown speed: a speed of 5 means progress 4.
        assertEquals(speed.toInt() - 1, second.findViewById<SeekBar>(R.id.seek_bar).progress)
    }

    @Test
    fun previewDiscardAsksWithItsOwnTitle() {
        // Eight zero bytes are enough, since only the file's existence is checked afterwards.
        val video = File(app.filesDir, "VID_1.mp4").apply { writeBytes(ByteArray(8)) }
        val preview = open(VideoPreviewActivity::class.java,
            Intent(app, VideoPreviewActivity::class.java).putExtra("path", video.absolutePath))
        preview.findViewById<View>(R.id.cancle_save).performClick()
        // single() requires exactly one dialog: the discard question.
        val dialog = AppStarter.shownDialogs().single()
        assertTrue(AppStarter.texts(dialog.window!!.decorView).containsAll(listOf("未保存，确认丢弃？", "丢弃")))
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
        // Confirming deletes the video file and closes the preview.
        assertFalse(video.exists())
        assertTrue(preview.isFinishing)
    }

    @Test
    fun recordingTimerStopsWhenTheRecorderIsLeft() {
        giveFrontCamera()
        val intent = Intent(app, VideoActivity::class.java).putExtra("createDate", 1L).putExtra("text", "稿")
        val controller = Robolectric.buildActivity(VideoActivity::class.java, intent).setup()
        // startTimer() is called directly rather than through a button. 300 ms of pumping then
        // lets it run.
        controller.get().startTimer()
        AppStarter.pump(300)
        controller.pause().stop().destroy()
        // The count is read after destroy. 500 ms more of pumping must leave it unchanged,
        // compared with a delta of 0.0, so exactly.
        val count = controller.get().countNumber
        AppStarter.pump(500)
        assertEquals(count, controller.get().countNumber, 0.0)
    }

    @Test
    fun previewSaveThatCannotWriteSaysSo() {
        // the album folder cannot be made: a file stands in its place
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Teleprompter")
            .apply { parentFile!!.mkdirs(); writeText("") }
        val video = File(app.filesDir, "VID_2.mp4").apply { writeBytes(ByteArray(8)) }
        val preview = open(VideoPreviewActivity::class.java,
            Intent(app, VideoPreviewActivity::class.java).putExtra("path", video.absolutePath))
        // Saving meets an empty file where the album folder should be. It must toast the failure,
        // and the label stays at 保存.
        preview.findViewById<View>(R.id.save_video).performClick()
        // 500 ms of pumping lets the save run before the toast is read.
        AppStarter.pump(500)
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast())
        assertEquals("保存", preview.findViewById<TextView>(R.id.isHaveSave).text.toString())
    }

    @Test
    fun vipScreenShowsItsTwoGoods() {
        // Logging in first stores a token before the VIP screen loads its goods.
        loginThroughSplash()
        val vip = open(VipActivity::class.java)
        val month = vip.findViewById<TextView>(R.id.monthBtn)
        var waited = 0
        // Polls for up to 5000 ms, 100 rounds of 50 ms, until the month button gets its text.
        while (month.text.isNullOrEmpty() && waited < 5000) { AppStarter.pump(50); waited += 50 }
        assertEquals("¥18.00/月", month.text.toString())
        // endsWith allows other text before the half-year price.
        assertTrue(vip.findViewById<TextView>(R.id.halfYearBtn).text.toString().endsWith("¥68.00/半年"))
        assertTrue(month.isEnabled)
    }

    /** A front camera "1" with a 4:3 recorder size, as the recorder expects. */
    private fun giveFrontCamera() {
        // The characteristics carry one output size for ImageFormat.PRIVATE, 1440×1080, which is
        // 4:3 since 1440/1080 = 4/3.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.PRIVATE, Size(1440, 1080)).build()
        )
        // Registered under id 1 with the shadow CameraManager, so the camera shows up when cameras
        // are listed.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", characteristics)
    }
}
