package com.app.pay.event

/**
 * The QR-code pay page was closed.
 */
class PayPageCloseEvent
