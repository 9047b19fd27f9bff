package common.modules.app.event

import com.dorrerix.teleprompter.ui.video.entity.SubtitleEntity

/**
 * The subtitles edited on the subtitle preview were saved.
 */
class SubtitleSaveEvent(val subtitle: SubtitleEntity)
