/*
 * Opens the prompter host on a draft, selects its remote tab and flips the switch, then connects a
 * WebSocket client to the loopback port of the server that BoardViewModel exposes. Client queues
 * every message the app sends, and next() pumps the main looper while picking out one command at a
 * time. Messages of other commands stay queued, because pushed syncs can interleave with replies.
 * The main test walks one session in order: connect, list and switch prompts, edit the unshown
 * draft, play and step lines, a second client takes over, switch off. The second test checks that
 * recreating the host leaves the registered network callback count unchanged.
 */
package com.dorrerix.teleprompter.ui.detail.remote

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.app.prompter.feature.prompt.board.BoardViewModel
import com.dorrerix.teleprompter.AppStarter
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.data.entities.Draft
import com.dorrerix.teleprompter.data.repository.DraftRepository
import com.dorrerix.teleprompter.ui.detail.TeleprompterHostActivity
import com.dorrerix.teleprompter.ui.detail.board.BoardFragment
import com.dorrerix.teleprompter.ui.draft.DraftViewModel
import com.google.android.material.tabs.TabLayout
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.Socket
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.runBlocking
import lib.prompter.app.model.scroll.RecordMode
import app.project.prompter.config.ConfigManager

/**
 * The remote tab: its switch serves the protocol (README "Remote control protocol") on loopback,
 * and a client drives the prompter through the state the board shares (ScrollStateHub, the draft
 * view model), on the prompter host's remote tab.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteControlTest {

    /** A remote page: collects what the app sends. */
    class Client(port: Int) : WebSocketClient(URI("ws://127.0.0.1:$port/service")) {
        /**
         * Filled on the socket's own thread and drained by next() on the test thread, hence a
         * thread-safe queue.
         */
        val received = LinkedBlockingQueue<JSONObject>()
        /**
         * Only incoming messages matter; opening and closing are observed through connectBlocking
         * and isClosed instead.
         */
        override fun onOpen(handshake: ServerHandshake) {}
        override fun onMessage(message: String) { received.add(JSONObject(message)) }
        override fun onClose(code: Int, reason: String?, remote: Boolean) {}
        override fun onError(ex: Exception) {}

        /**
         * The next message with [command] (and [accept]ed), pumping the main looper meanwhile;
         * messages of other commands stay (a pushed sync may come before a reply).
         */
        fun next(command: String, accept: (JSONObject) -> Boolean = { true }): JSONObject {
            // At most 300 rounds of pump(20), then an AssertionError naming the missing command.
            repeat(300) {
                AppStarter.pump(20)
                val waiting = received.iterator()
                while (waiting.hasNext()) {
                    val msg = waiting.next()
                    if (msg.getString("command") != command) continue
                    // A matching message is removed even when accept rejects it, so an older sync
                    // is never returned by a later call.
                    waiting.remove()
                    if (accept(msg)) return msg
                }
            }
            throw AssertionError("no $command")
        }

        /**
         * Every request carries the same cid, and data is spliced in as raw JSON, so callers pass
         * an object literal or the default null.
         */
        fun command(command: String, data: String = "null") = send("""{"command":"$command","cid":"c1","data":$data}""")
    }

    /**
     * Null when there is no data object or no status inside it, so the predicates below skip syncs
     * that carry only content.
     */
    private fun status(msg: JSONObject) = msg.optJSONObject("data")?.optJSONObject("status")

    private fun connect(port: Int) = Client(port).apply {
        // connectBlocking waits for the handshake and returns false if it fails, so a server that
        // is not listening fails here.
        assertTrue(connectBlocking())
    }

    @Test
    fun switchServesTheProtocolAndClientDrivesThePrompter() {
        val app = RuntimeEnvironment.getApplication()
        val repo = DraftRepository(app)
        // Forty lines each give the board enough text to scroll and for moveLine to change
        // scrollY.
        val first = Draft(1L).apply { content = (1..40).joinToString("\n") { "第一篇稿件第${it}行" } }
        val second = Draft(2L).apply { content = (1..40).joinToString("\n") { "第二篇稿件第${it}行" } }
        runBlocking { repo.insertDraft(first); repo.insertDraft(second) }
        // Linear scrolling and no countdown let play move the board at once, so progress above
        // zero comes back.
        ConfigManager.changeConfig { scrollModel = RecordMode.LINEAR; countdownTime = 0 }

        val intent = Intent(app, TeleprompterHostActivity::class.java).putExtra("extra_draftid", first.id)
        val activity = Robolectric.buildActivity(TeleprompterHostActivity::class.java, intent).setup().get()
        AppStarter.pump()
        // Tab index 3 is the remote tab; selecting it creates the view that holds the switch.
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(3)!!.select()
        AppStarter.pump()
        val drafts = ViewModelProvider(activity).get(DraftViewModel::class.java)
        val board = ViewModelProvider(activity).get(BoardViewModel::class.java)

        // switch on: the server listens, the QR code and the link are shown
        val view = activity.findViewById<View>(R.id.switchRemote).rootView
        view.findViewById<View>(R.id.switchRemote).performClick()
        // The server must exist with its port right after the click, before any pump.
        val port = board.server!!.port
        AppStarter.pump()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.llQRInfo).visibility)
        assertNotNull(view.findViewById<android.widget.ImageView>(R.id.ivQRCode).drawable)
        val link = view.findViewById<android.widget.TextView>(R.id.tvLink).text.toString()
        assertTrue(link, link.contains("address=ws%3A%2F%2F") && link.contains("%3A$port%2Fservice"))

        // a client connects: shown as connected, and it receives the prompt
        val client = connect(port)
        // On connect the app pushes a sync whose content.prompt is the draft the host was opened
        // with.
        val sync = client.next("sync").getJSONObject("data")
        assertEquals(first.content, sync.getJSONObject("content").getString("prompt"))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.consConnect).visibility)
        assertEquals("127.0.0.1", view.findViewById<android.widget.TextView>(R.id.tvConnectInfo).text)

        // the list of prompts, and switching (on the remote tab, opened after the shooting tab) loads the other draft
        val list = client.apply { command("allPrompts") }.next("allPrompts").getJSONObject("data")
        // Each promptId is read as a string and compared with the Draft ids.
        val ids = (0 until list.getJSONArray("promptList").length()).map { list.getJSONArray("promptList").getJSONObject(it).getString("promptId") }
        assertTrue(ids.containsAll(listOf(first.id, second.id)))
        client.command("switchPrompt", """{"promptId":"${second.id}"}""")
        assertEquals(second.id, client.next("switchPrompt").getJSONObject("data").getString("currentPromptId"))
        // Syncs without content may arrive after the switch reply; the predicate waits for the one
        // carrying the new prompt.
        assertEquals(second.content, client.next("sync") { it.getJSONObject("data").has("content") }
            .getJSONObject("data").getJSONObject("content").getString("prompt"))
        // The switch also reaches the activity-scoped DraftViewModel that the other tabs read.
        assertEquals(second.content, drafts.initialContent.value)

        // modifying the draft that is not shown saves it and leaves the shown one
        client.command("modify", """{"promptId":"${first.id}","prompt":"第一篇改过"}""")
        // The draft is modified by id while the second draft is shown.
        assertTrue(client.next("modify").getJSONObject("data").getBoolean("isSuccess"))
        assertEquals("第一篇改过", runBlocking { repo.queryDraft(first.id) }!!.content)
        // The shown draft stays the second one; modify saves but does not switch.
        assertEquals(second.content, drafts.initialContent.value)

        // play while the full-screen tab shows: the board scrolls and its progress comes back
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        AppStarter.pump()
        client.command("sync", """{"status":{"isPlay":true}}""")
        // Waits for a status with play on and scrollProgress above zero, which only comes once the
        // board has moved.
        client.next("sync") { status(it)?.optBoolean("isPlay") == true && status(it)!!.getDouble("scrollProgress") > 0 }

        // paused, "next" moves the board one line on
        client.command("sync", """{"status":{"isPlay":false}}""")
        client.next("sync") { status(it)?.optBoolean("isPlay") == false }
        // single() fails unless the host holds exactly one BoardFragment.
        val boardText = activity.supportFragmentManager.fragments.filterIsInstance<BoardFragment>().single()
            .requireView().findViewById<View>(R.id.scrollableDraftText)
        val before = boardText.scrollY
        client.command("sync", """{"action":{"moveLine":"next"}}""")
        AppStarter.pump()
        // The message shows both scroll positions if the board did not move down.
        assertTrue("${boardText.scrollY} > $before", boardText.scrollY > before)

        // a second client takes over; the first is told and closed
        val other = connect(port)
        other.next("sync")
        // The first client is told the reason before it is closed.
        assertEquals("annotherConnect", client.next("disconnect").getJSONObject("data").getString("reason"))
        // Pumps up to 50 times, stopping early once the close has arrived.
        repeat(50) { if (!client.isClosed) AppStarter.pump(20) }
        assertTrue(client.isClosed)

        // switch off: the server stops
        view.findViewById<View>(R.id.switchRemote).performClick()
        AppStarter.pump()
        // Switching off clears the server reference on the board view model.
        assertEquals(null, board.server)
        repeat(50) { if (!other.isClosed) AppStarter.pump(20) }
        assertTrue(other.isClosed)
        // A plain TCP connect to the old port must fail, so the listening socket is closed, not
        // only the clients.
        assertFalse(runCatching { Socket("127.0.0.1", port).close() }.isSuccess)
    }

    @Test
    fun rotatingTheRemoteTabKeepsOneNetworkCallback() {
        val app = RuntimeEnvironment.getApplication()
        val draft = Draft(1L).apply { content = "第一行" }
        runBlocking { DraftRepository(app).insertDraft(draft) }
        val intent = Intent(app, TeleprompterHostActivity::class.java).putExtra("extra_draftid", draft.id)
        val host = Robolectric.buildActivity(TeleprompterHostActivity::class.java, intent).setup()
        AppStarter.pump()
        host.get().findViewById<TabLayout>(R.id.tabLayout).getTabAt(3)!!.select()
        AppStarter.pump()
        // The shadow lists every callback registered with the connectivity manager.
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val before = connectivity.networkCallbacks.size
        // Destroys and rebuilds the activity with the remote tab selected; a callback kept across
        // destroy would raise the count.
        host.recreate()
        AppStarter.pump()
        assertEquals(before, connectivity.networkCallbacks.size)
    }
}
