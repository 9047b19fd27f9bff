/*
 * Holds a sync result, an upload time and draft entries, and both default when absent.
 */
package com.dorrerix.teleprompter.data.entities

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DraftSyncResultEntity(
    val lastUploadTime: Long = 0L,
    val articleModifyDTOS: List<DraftSyncEntity> = emptyList()
)
