/*
 * A Parcelable bundle of clips, a mirror flag and content text, built with @Parcelize.
 */
package com.dorrerix.teleprompter.ui.detail.record.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class VideoClipList(
    val videoList: List<VideoClip>,
    val mirror: Boolean,
    val content: String
) : Parcelable
