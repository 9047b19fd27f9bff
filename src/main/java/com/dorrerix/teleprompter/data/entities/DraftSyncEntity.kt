/*
 * Pairs an integer type with a Draft, serialized through Moshi.
 */
package com.dorrerix.teleprompter.data.entities

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DraftSyncEntity(
  val type: Int,
  val article: Draft,
)
