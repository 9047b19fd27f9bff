package com.dorrerix.sdk.common.captcha

/**
 * Holds the callback waiting for the ticket of the captcha page. The page hands the ticket over
 * once; the callback is dropped after it ran.
 */
class CaptchaCallbacks private constructor() {

    private var onTicket: ((String) -> Unit)? = null

    fun setTicketCallback(callback: (String) -> Unit) {
        onTicket = callback
    }

    fun ticketCallback(): (String) -> Unit = { ticket ->
        val callback = onTicket
        onTicket = null
        callback?.invoke(ticket)
    }

    companion object {
        val instance = CaptchaCallbacks()
    }
}
