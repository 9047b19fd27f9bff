/*
 * Room row for a draft, keyed by its creation time.
 */
package com.dorrerix.teleprompter.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "drafts")
data class Draft(
    @PrimaryKey var createDate: Long,
    var text: String)
