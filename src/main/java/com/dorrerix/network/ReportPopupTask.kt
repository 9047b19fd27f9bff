/*
 * Coroutine block posting a popup id and action code to the report endpoint; CommonNetwork sends 0
 * on display, 1 and 2 for clicks.
 */
package com.dorrerix.network

import kotlinx.coroutines.CoroutineScope

internal class ReportPopupTask(private val id: String, private val action: Int) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val url = "${Network.baseUrl}/base/popups/report"
        val map = mapOf("id" to id, "action" to action)
        Network.postOnly(url, map)
    }
}
