/*
 * Brings the app up from its launcher intent against BackendServer, accepts the first dialog and
 * follows the splash to the main activity, so each test starts as a tourist. openVip starts the
 * VIP page the way the user centre does, builds it from the recorded intent and waits until its
 * goods list has items. The tests cover the goods shown and a tourist's pay tap. They also cover a
 * logged-in payment by QR code that is polled until the page gives up, the agreement page, and the
 * dialog-mode VIP page over a prompter.
 */
package com.dorrerix.teleprompter.ui.vip

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.teleprompter.config.AppConfig
import com.dorrerix.server.BackendServer
import com.dorrerix.teleprompter.AppStarter
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.data.entities.Draft
import com.dorrerix.teleprompter.data.repository.DraftRepository
import com.dorrerix.teleprompter.ui.WebViewActivity
import com.dorrerix.teleprompter.ui.detail.TeleprompterHostActivity
import com.dorrerix.teleprompter.ui.login.LoginActivity
import com.dorrerix.teleprompter.ui.login.LoginSteps
import com.dorrerix.wechat.qrcore.QRCodePayActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import shared.modules.teleprompter.user.UserManager
import java.time.Duration

/** The VIP page against the backend stand-in, after a first start (tourist) from the launcher. */
@RunWith(RobolectricTestRunner::class)
class VipActivityTest {

    private lateinit var main: Activity

    @Before
    fun firstStart() {
        AppStarter.startBackend()
        BackendServer.reset()
        val splash = AppStarter.start(AppStarter.launcherIntent())
        AppStarter.pump()
        // single() fails unless the start shows exactly one dialog; tapping tv_agree lets the
        // splash continue to the main activity.
        AppStarter.shownDialogs().single().findViewById<TextView>(R.id.tv_agree).performClick()
        main = AppStarter.follow(splash)
        shadowOf(main).clearNextStartedActivities() // the first-run guide
    }

    /** Opens the VIP page as the user centre does and waits for its goods. */
    private fun openVip(): ActivityController<VipActivity> {
        VipActivity.start(main, VipActivity.FromSource.MINE)
        // Starting an activity under Robolectric only records the intent, so the page is built
        // from it and driven through the controller.
        val intent = shadowOf(main).nextStartedActivity
        val controller = Robolectric.buildActivity(VipActivity::class.java, intent).setup()
        waitFor { goods(controller.get()).adapter!!.itemCount > 0 }
        return controller
    }

    private fun goods(vip: VipActivity) = vip.findViewById<RecyclerView>(R.id.rvGoods)

    /**
     * Checks up to 200 times, 50 ms of looper time apart (about 10 s), and throws if the condition
     * never holds.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            if (condition()) return
            AppStarter.pump(50)
        }
        throw AssertionError("condition not met")
    }

    @Test
    fun listsTheStandInGoods() {
        val vip = openVip().get()
        AppStarter.pump()

        val texts = AppStarter.texts(goods(vip))
        assertTrue(texts.toString(), texts.containsAll(listOf("月度会员", "季度会员", "半年会员", "¥18")))
        // containsAll would also accept extra items, so the count of three is checked too.
        assertEquals(3, goods(vip).adapter!!.itemCount)
        assertEquals("立即开通 ¥18", vip.findViewById<TextView>(R.id.tvPay).text.toString())
    }

    @Test
    fun touristPayShowsTipAndOpensLogin() {
        val vip = openVip().get()

        vip.findViewById<TextView>(R.id.tvPay).performClick()

        assertEquals("购买会员需要先登录", ShadowToast.getTextOfLatestToast())
        val login = shadowOf(vip).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        // No order reached the backend for the tourist.
        assertTrue(BackendServer.orderNumbers().isEmpty())
    }

    @Test
    fun payWithoutWeChatShowsQrCodeAndEndsUnpaid() {
        // Logged in by phone before opening, so the pay tap creates an order instead of asking for
        // login.
        LoginSteps.loginByPhone()
        val controller = openVip()
        val vip = controller.get()

        vip.findViewById<TextView>(R.id.tvPay).performClick()
        var next: Intent? = null
        // The order request has to answer before the QR page starts, so the started-activity queue
        // is polled and the intent is kept in next.
        waitFor { shadowOf(vip).nextStartedActivity?.also { next = it } != null }
        assertEquals(QRCodePayActivity::class.java.name, next!!.component?.className)
        val orderNo = BackendServer.orderNumbers().single()
        // The QR payload must contain the order number the backend issued.
        assertTrue(next!!.getStringExtra("extra_info")!!.contains("weixin://wxpay/bizpayurl?pr=$orderNo"))

        // the QR-code page shows the code; "等待支付完成" leaves it for the VIP page's check
        controller.pause().stop()
        val qr = Robolectric.buildActivity(QRCodePayActivity::class.java, next).setup().get()
        assertEquals("¥18.00", qr.findViewById<TextView>(R.id.tvPrice).text.toString())
        assertNotNull((qr.findViewById<android.widget.ImageView>(R.id.ivQrCode).drawable as BitmapDrawable).bitmap)
        qr.findViewById<TextView>(R.id.btnBack).performClick()
        // Confirming the dialog that the back button opened finishes the QR page.
        AppStarter.shownDialogs().last().findViewById<TextView>(R.id.tv_confirm).performClick()
        AppStarter.pump()
        assertTrue(qr.isFinishing)
        controller.restart().resume()

        // the order is polled for 30 s (the clock runs fast here), then the failure message
        val looper = shadowOf(Looper.getMainLooper())
        // 80 rounds of 500 ms of looper time make 40 s, past the 30 s of polling. The short real
        // sleeps let work on other threads run while the looper clock jumps ahead.
        repeat(80) {
            Thread.sleep(30)
            looper.idleFor(Duration.ofMillis(500))
        }
        assertEquals(vip.getString(R.string.updatePayStatusError), ShadowToast.getTextOfLatestToast())
        // More than one query shows that the order was polled repeatedly, not checked once.
        assertTrue(BackendServer.requests().count { it.endsWith("/goods/order/query") } > 1)
        assertTrue(AppStarter.shownDialogs().isEmpty())
        assertFalse(UserManager.isVip())
    }

    @Test
    fun agreementOpensWebPage() {
        val vip = openVip().get()

        vip.findViewById<TextView>(R.id.vipAgreement).performClick()

        val page = shadowOf(vip).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component?.className)
        assertEquals(AppConfig.getVipAgreementUrl(), page.getStringExtra("extra_web_url"))
    }

    @Test
    fun closingTheGateDialogStopsThePrompter() {
        val draft = Draft(1L).apply { content = "提词内容" }
        // A draft with content is stored so that the prompter host can open it by extra_draftid.
        runBlocking { DraftRepository(main.application).insertDraft(draft) }
        val host = Robolectric.buildActivity(TeleprompterHostActivity::class.java,
            Intent(main, TeleprompterHostActivity::class.java).putExtra("extra_draftid", draft.id)).setup().get()

        VipActivity.start(host, VipActivity.FromSource.BOARD, isDialogMode = true)
        // pump(1100) runs the looper past what the start schedules; by then the toast has shown
        // and the intent, with IS_DIALOG true, is queued.
        AppStarter.pump(1100)
        assertEquals("免费次数已用完", ShadowToast.getTextOfLatestToast())
        val intent = shadowOf(host).nextStartedActivity
        assertTrue(intent.getBooleanExtra("IS_DIALOG", false))
        val controller = Robolectric.buildActivity(VipActivity::class.java, intent).setup()
        controller.get().findViewById<TextView>(R.id.ivBackVip).performClick()
        // The full pause, stop and destroy are run so that whatever the page sends on closing has
        // happened before the host is checked.
        controller.pause().stop().destroy()

        // VipLogoutEvent(BOARD) reached the prompter, which closes
        assertTrue(host.isFinishing)
    }
}
