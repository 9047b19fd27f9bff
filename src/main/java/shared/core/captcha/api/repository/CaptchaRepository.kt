/*
 * Asks the server to start a captcha for the scene and phone. A ticket that is ready goes straight
 * to onTicket; otherwise the callback is registered and the captcha page opens with the server's
 * content.
 */
package shared.core.captcha.api.repository

import android.content.Context
import android.content.Intent
import com.dorrerix.network.Network
import com.dorrerix.sdk.common.captcha.CaptchaCallbacks
import com.dorrerix.sdk.common.captha.entity.CaptchaInitEntity

/**
 * 人机验证：服务器直接给出 ticket 时无需验证；否则打开验证页面，页面验证通过后回传 ticket
 */
object CaptchaRepository {

    /**
     * The captcha page; started by name, it lives in the sdk's web module.
     */
    private const val CAPTCHA_ACTIVITY = "com.dorrerix.sdk.common.captha.web.SecurityWebViewActivity"

    suspend fun sendCode(context: Context, scene: String, phone: String, onTicket: (String) -> Unit) {
        val entity: CaptchaInitEntity =
            Network.post("/captcha/init", mapOf("scene" to scene, "phone" to phone))
        if (entity.ticket.isNotEmpty()) {
            onTicket(entity.ticket)
            return
        }
        // The callback is set before the page starts, so a ticket that the page returns finds it.
        CaptchaCallbacks.instance.setTicketCallback(onTicket)
        context.startActivity(
            Intent().setClassName(context, CAPTCHA_ACTIVITY)
                .putExtra("extra_web_view_url", entity.rawContent)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
