/*
 * Drives the home screen's videos tab and the video preview with real MP4 files made by an ffmpeg
 * process, so ffmpeg must be on the path where the tests run. makeVideo writes a file, gives its
 * duration to the shadow metadata retriever and saves it through EditableVideoManager. videosTab
 * and openPreview then open the list and the preview, and openPreview sets the player's duration
 * and fires its prepared callback by hand. The video list is cleared before each test, and every
 * opened preview's player is paused after it. The last tests check ResizableSubtitleView's
 * scaling, placement and text offset on their own.
 */
package com.dorrerix.teleprompter.ui.video

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.dorrerix.teleprompter.AppStarter
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.manager.recognize.individual.SentenceEntry
import com.dorrerix.teleprompter.ui.MainActivity
import com.dorrerix.teleprompter.ui.video.entity.SubtitleEntity
import com.dorrerix.teleprompter.ui.video.entity.VideoEntity
import com.dorrerix.teleprompter.views.ResizableSubtitleView
import com.dorrerix.teleprompter.ui.vip.VipActivity
import core.app.feature.manager.EditableVideoManager
import core.app.feature.util.MediaFileUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

/** The videos tab and the video preview, on small videos made with ffmpeg. */
@RunWith(RobolectricTestRunner::class)
class VideosTest {

    /**
     * A getter, so each use reads the application that Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The device's media store: each new entry is <table>/1. */
    class MediaProvider : ContentProvider() {
        override fun onCreate() = true
        // Every insert answers with row 1 of the given table; shortVideoIsPublishedToMediaStore
        // registers its output stream for exactly that address.
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "1")
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 1
        // Updates and deletes report one affected row, and queries return no cursor.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
    }

    /**
     * Every preview a test opens is recorded so that stopPlayers can pause its VideoView
     * afterwards.
     */
    private val previews = mutableListOf<VideoPreviewActivity>()

    @Before
    fun emptyList() {
        // Clearing the shared list keeps videos saved by earlier tests out of the tab and out of
        // its item counts.
        EditableVideoManager.updateVideoList { clear() }
    }

    /** Stops the players, whose progress timers would otherwise run into the next test. */
    @After
    fun stopPlayers() {
        previews.forEach { it.findViewById<VideoView>(R.id.videoView).pause() }
        // Runs the main looper for 300 ms after the pauses so that the work they queued happens
        // before the next test.
        AppStarter.pump(300)
    }

    /** The next screen started with this class, skipping others (the first-run guide). */
    private fun started(cls: Class<*>, timeoutMillis: Long = 2000): Intent? {
        // Polls in 100 ms steps. Each round drains every intent queued so far, returns the first
        // whose component is cls and drops the rest, then advances the looper. With the default
        // 2000 ms that is 21 rounds (waited 0 to 2000) before null.
        var waited = 0L
        while (waited <= timeoutMillis) {
            while (true) {
                val next = shadowOf(app).nextStartedActivity ?: break
                if (next.component?.className == cls.name) return next
            }
            AppStarter.pump(100); waited += 100
        }
        return null
    }

    /** A video of [seconds] in a new video directory of the app, recorded in the videos list. */
    private fun makeVideo(seconds: Int): VideoEntity {
        val dir = MediaFileUtil.getVideoDir()
        // Files are named by their length, so two videos of the same length in one test would
        // share one file.
        val file = File(dir, "$seconds.mp4")
        // The lavfi inputs give a 96x160 test pattern at 5 fps and a 440 Hz tone. -t cuts them to
        // the requested seconds, -shortest ends at the shorter stream, -y overwrites and inheritIO
        // sends ffmpeg's errors to the test's console.
        val ffmpeg = ProcessBuilder(
            "ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=96x160:rate=5",
            "-f", "lavfi", "-i", "sine=frequency=440", "-t", "$seconds", "-c:v", "libx264", "-c:a", "aac",
            "-shortest", file.absolutePath
        ).inheritIO().start()
        // A non-zero exit code fails the test before anything uses the file.
        assertEquals(0, ffmpeg.waitFor())
        // the device's media framework would read this from the file
        ShadowMediaMetadataRetriever.addMetadata(
            file.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "${seconds * 1000}"
        )
        // The duration is in milliseconds (2 s gives 2000), matching the metadata above.
        // System.nanoTime gives a video made later a larger time.
        val video = VideoEntity(
            videoPath = file.absolutePath, videoOriPath = file.absolutePath, time = System.nanoTime(),
            size = file.length(), duration = seconds * 1000L, videoDir = dir.absolutePath
        )
        // Saving records the video in EditableVideoManager's list, the list emptyList clears.
        EditableVideoManager.save(video)
        return video
    }

    /** The home screen on its videos tab. */
    private fun videosTab(): Pair<MainActivity, RecyclerView> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Page 1 of the pager is the videos tab; false switches to it without a scroll animation.
        main.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(1, false)
        AppStarter.pump()
        val list = main.findViewById<RecyclerView>(R.id.rvList)
        // The list is measured and laid out by hand at 1080x1920 so that its view holders exist
        // for findViewHolderForAdapterPosition.
        list.measure(1080, 1920); list.layout(0, 0, 1080, 1920)
        return main to list
    }

    /** The preview of the newest video, opened from the videos tab, with the player prepared. */
    private fun openPreview(video: VideoEntity): VideoPreviewActivity {
        val (_, list) = videosTab()
        // Position 0 must be the video to preview, so callers make that video last.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The !! fails the test if no preview intent arrives within started's 2 s.
        val preview = AppStarter.start(started(VideoPreviewActivity::class.java)!!) as VideoPreviewActivity
        previews += preview
        val videoView = preview.findViewById<VideoView>(R.id.videoView)
        assertEquals(video.videoPath, shadowOf(videoView).videoPath)
        // The shadow VideoView plays no media, so the duration is set and the prepared callback is
        // fired as a player would after loading. The tests then see playback started and the seek
        // bar sized to the duration.
        shadowOf(videoView).setDuration(video.duration.toInt())
        shadowOf(videoView).onPreparedListener.onPrepared(null)
        AppStarter.pump(200)
        return preview
    }

    @Test
    fun tabListsVideosAndDeletesAfterConfirm() {
        // Made first, so it has the smaller time of the two.
        val older = makeVideo(1)
        makeVideo(2)
        val (main, list) = videosTab()
        assertEquals(2, list.adapter!!.itemCount)

        // newest first: the older video is the second item
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.ivDelete).performClick()
        AppStarter.pump()
        // single() also checks that the delete tap opened exactly one dialog fragment.
        val dialog = main.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        dialog.requireView().findViewById<View>(R.id.confirmBtn).performClick()
        AppStarter.pump()

        assertEquals(1, list.adapter!!.itemCount)
        // Confirming removes the file from disk as well as from the adapter and the manager's
        // list.
        assertFalse(File(older.videoPath).exists())
        assertEquals(1, EditableVideoManager.getVideoListLiveData().value!!.size)
    }

    @Test
    fun previewPlaysAndSeeks() {
        val preview = openPreview(makeVideo(2))
        val videoView = preview.findViewById<VideoView>(R.id.videoView)
        val seekBar = preview.findViewById<SeekBar>(R.id.seekBar)
        assertTrue(videoView.isPlaying)
        // The seek bar's maximum is the duration in milliseconds: 2 s gives 2000.
        assertEquals(2000, seekBar.max)

        // the user drags the thumb to 1.5 s and lets go
        seekBar.progress = 1500
        // Setting progress in code does not call onStopTrackingTouch, so the release is delivered
        // directly; the player must then be at the 1500 ms set on the bar.
        preview.onStopTrackingTouch(seekBar)
        assertEquals(1500, videoView.currentPosition)
    }

    @Test
    fun longVideoIsNotSavedByNonVipButOpensVip() {
        // 15 s is refused here while 5 s is published in the next test, so the length limit lies
        // between the two.
        val preview = openPreview(makeVideo(15))
        preview.findViewById<View>(R.id.ivSave).performClick()
        assertTrue(started(VipActivity::class.java) != null)
        assertTrue(shadowOf(app.contentResolver).insertStatements.isEmpty())
    }

    @Test
    fun shortVideoIsPublishedToMediaStore() {
        val video = makeVideo(5)
        // The provider and the output stream for row 1 of the external videos table are registered
        // before the preview opens. Since MediaProvider.insert returns row 1, the bytes the save
        // writes land in written.
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        val written = java.io.ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStreamSupplier(
            Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1")
        ) { written }
        val preview = openPreview(video)
        preview.findViewById<View>(R.id.ivSave).performClick()
        // pump(1500) leaves time for the publish to finish before its insert and its bytes are
        // checked.
        AppStarter.pump(1500)
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals(File(video.videoPath).name, insert.contentValues.getAsString(MediaStore.Video.Media.DISPLAY_NAME))
        assertEquals(VideoViewModel.PublishStatus.SUCCESS, preview.videoViewModel().publishState.value)
        // The published bytes must equal the source file byte for byte.
        assertTrue(File(video.videoPath).readBytes().contentEquals(written.toByteArray()))
    }

    @Test
    fun shareBuildsChooserWithContentUri() {
        val preview = openPreview(makeVideo(5))
        preview.findViewById<View>(R.id.ivShare).performClick()
        AppStarter.pump(1000)
        val chooser = shadowOf(preview).nextStartedActivity
        // The share opens a chooser around an ACTION_SEND intent. That intent carries the video as
        // a content URI under the app's fileprovider authority, not as a file path.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("${app.packageName}.fileprovider", uri.authority)
    }

    @Test
    fun aiSubtitlesGoThroughTheEditorAndAreBurnedIn() {
        val video = makeVideo(2)
        val preview = openPreview(video)
        preview.findViewById<View>(R.id.tvRecSubtitle).performClick()
        // Recognition can take a while, so the editor intent is awaited for up to 15 s.
        val next = started(SubtitlePreviewActivity::class.java, 15000)!!
        // Audio is extracted to temp.wav in the cache before the editor opens.
        assertTrue(File(app.cacheDir, "temp.wav").length() > 44)
        // The subtitle overlay stays hidden until the editor's result is saved.
        assertFalse(preview.findViewById<View>(R.id.consSubtitle).isShown)
        val editor = AppStarter.start(next) as SubtitlePreviewActivity
        val subtitle = editor.subtitleEntity!!
        assertEquals(video.videoOriPath, subtitle.oriVideoPath)

        // the stand-in recognizer hears no words: the user's sentence takes their place
        subtitle.subtitles = listOf(SentenceEntry("你好", 0f, 1.5f))
        // Saving in the editor returns the sentences to the preview, whose subtitle button then
        // shows "删除字幕".
        editor.findViewById<View>(R.id.tvSave).performClick()
        AppStarter.pump()
        assertEquals("删除字幕", preview.findViewById<TextView>(R.id.tvRecSubtitle).text.toString())

        // saving burns the sentence into a new file beside the video
        preview.findViewById<View>(R.id.ivSave).performClick()
        // subtitleOutputPath is read right after the tap. The loop then waits up to 15 s for
        // videoData to point at a file ending in _subtitle.mp4; if that never happens, the length
        // check below fails.
        val burned = File(preview.videoViewModel().subtitleOutputPath)
        var waited = 0
        while (!preview.videoViewModel().videoData.value!!.videoPath.endsWith("_subtitle.mp4") && waited < 15000) {
            AppStarter.pump(100); waited += 100
        }
        assertEquals(File(video.videoPath).parent, burned.parent)
        assertTrue(burned.length() > 0)
    }

    @Test
    fun subtitleWithAnApostropheIsBurnedIn() {
        val video = makeVideo(2)
        val preview = openPreview(video)
        // addVideoSubtitle is called directly with text that contains an apostrophe. The test
        // waits up to 15 s for its last callback to report true.
        val subtitle = SubtitleEntity(listOf(SentenceEntry("It's fine", 0f, 1.5f)), oriVideoPath = video.videoOriPath)
        var burned: Boolean? = null
        preview.videoViewModel().addVideoSubtitle(subtitle, {}, { burned = it })
        var waited = 0
        while (burned == null && waited < 15000) { AppStarter.pump(100); waited += 100 }
        assertEquals(true, burned)
    }

    @Test
    fun subtitleTapOnAVideoOpenedByUriLeavesNoOverlay() {
        val intent = Intent(app, VideoPreviewActivity::class.java)
        // The preview is opened through VideoPreviewActivityRouter with a file URI instead of from
        // the videos tab.
        VideoPreviewActivityRouter.fillIntent(intent, "", null, null, Uri.fromFile(File(makeVideo(1).videoPath)), null, null, null)
        val preview = AppStarter.start(intent) as VideoPreviewActivity
        previews += preview
        // Only the prepared callback is fired; unlike openPreview, no duration is set.
        shadowOf(preview.findViewById<VideoView>(R.id.videoView)).onPreparedListener.onPrepared(null)
        AppStarter.pump(200)
        preview.findViewById<View>(R.id.tvRecSubtitle).performClick()
        AppStarter.pump()
        // Tapping the subtitle button on this preview must leave the subtitle overlay hidden.
        assertFalse(preview.findViewById<View>(R.id.consSubtitle).isShown)
    }

    @Test
    fun progressTimerEndsWithPlaybackAfterAnotherStateUpdate() {
        // java.util.Timer names its threads "Timer-" followed by a number, so they are matched by
        // that prefix.
        fun timerThreads() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }
        val before = timerThreads()
        val preview = openPreview(makeVideo(2))
        // a mirror state update arrives while the video plays
        preview.videoViewModel().onMirrorVideo.value = false
        preview.findViewById<VideoView>(R.id.videoView).pause()
        AppStarter.pump(500)
        // The list difference leaves any Timer thread that is alive now but was not before the
        // preview opened.
        assertEquals(emptyList<Thread>(), timerThreads() - before)
    }

    @Test
    fun scaledSubtitleGrowsByItsScale() {
        val subtitle = ResizableSubtitleView(app)
        val size = subtitle.getTextSize()
        subtitle.setScale(2f)
        // The size on screen is the text size times scaleX, and setScale(2f) must double it,
        // whichever of the two it changes.
        assertEquals(size * 2, subtitle.getTextSize() * subtitle.scaleX, 0.01f)
    }

    @Test
    fun keyboardOfAnotherFieldLeavesTheSubtitleWhereItWasPlaced() {
        val subtitle = ResizableSubtitleView(app)
        // the window is twice as tall as its visible part: a keyboard is open
        val screen = FrameLayout(app).apply { addView(subtitle) }
        screen.layout(0, 0, 1080, app.resources.displayMetrics.heightPixels * 2)
        subtitle.translationY = 120f
        // Dispatching a global layout by hand runs the view's layout listeners, which must leave
        // the translationY set above at 120.
        subtitle.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(120f, subtitle.translationY, 0f)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun subtitleTextTopMatchesTheShownTextOnADenseScreen() {
        val subtitle = ResizableSubtitleView(app)
        subtitle.measure(0, 0)
        subtitle.layout(0, 0, subtitle.measuredWidth, subtitle.measuredHeight)
        val edit = subtitle.getChildAt(0) as EditText
        // Native graphics give real font metrics at xxhdpi. The ascent is negative, so subtracting
        // it adds the distance from the top of the text to its baseline. The result must match
        // within half a pixel.
        assertEquals(edit.top + edit.paddingTop - edit.paint.fontMetrics.ascent, subtitle.getTextTopOffset(), 0.5f)
    }

    /**
     * ViewModelProvider on the activity returns the instance already bound to it, so the tests
     * read the same VideoViewModel the preview uses.
     */
    private fun VideoPreviewActivity.videoViewModel(): VideoViewModel =
        androidx.lifecycle.ViewModelProvider(this)[VideoViewModel::class.java]
}
