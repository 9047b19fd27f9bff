/*
 * Maps route names to the Activity or Fragment classes that the routes open. Both maps are
 * top-level, so Java code sees them as static fields of the file's generated class.
 */
package com.dorrerix.router

import androidx.annotation.Keep
import com.dorrerix.teleprompter.ui.detail.TeleprompterHostActivityRouter
import com.dorrerix.teleprompter.ui.video.SubtitlePreviewActivityRouter
import com.dorrerix.teleprompter.ui.video.VideoPreviewActivityRouter
import com.dorrerix.teleprompter.ui.detail.board.BoardFragment
import com.dorrerix.teleprompter.ui.detail.floatting.FloatFragment
import app.core.prompter.ui.mode.record.RecordFragment
import com.dorrerix.teleprompter.ui.detail.remote.RemoteFragment
import com.dorrerix.teleprompter.ui.draft.DraftFragment
import com.dorrerix.teleprompter.ui.guide.GuideFileActivity
import com.dorrerix.teleprompter.ui.guide.GuideSpeechInputActivity
import com.dorrerix.teleprompter.ui.video.VideoListFragment

/**
 * JvmField exposes the map as a plain static field with no getter, and Keep stops shrinking from
 * removing or renaming it. For three of the activity names, the value is a class ending in Router
 * rather than a class with that exact name.
 */
@Keep
@JvmField
val routerMap = mapOf<String, Class<*>>(
    "GuideFileActivity" to GuideFileActivity::class.java,
    "GuideSpeechInputActivity" to GuideSpeechInputActivity::class.java,
    "SubtitlePreviewActivity" to SubtitlePreviewActivityRouter::class.java,
    "VideoPreviewActivity" to VideoPreviewActivityRouter::class.java,
    "TeleprompterHostActivity" to TeleprompterHostActivityRouter::class.java,

    "DraftFragment" to DraftFragment::class.java,
    "VideoListFragment" to VideoListFragment::class.java,
    "FloatFragment" to FloatFragment::class.java,
    "RecordFragment" to RecordFragment::class.java,
    "BoardFragment" to BoardFragment::class.java,
    "RemoteFragment" to RemoteFragment::class.java,

    )

/**
 * This map has no entries, so every lookup in it returns null.
 */
@Keep
@JvmField
val pushRouterMap = mapOf<String, Class<*>>(
)
