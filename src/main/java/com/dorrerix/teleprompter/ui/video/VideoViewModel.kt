/*
 * Turns a list of recorded clips into one playable video and then handles everything done to that
 * result: mirroring, saving to the local list, publishing to the media library, sharing, subtitle
 * recognition and subtitle burning. initVideo drives the main path: existing clips go to
 * mergeInner (a plain copy, an FFmpeg stream-copy concat or an FFmpeg re-encode), then
 * saveClipEntity stores the result in videoData, and transcodeVideo may produce a mirrored copy.
 * Later steps all read the current videoData. Long jobs report back through saved-state LiveData
 * flags and 0–100 progress values, while subtitle work reports through caller callbacks.
 */
package com.dorrerix.teleprompter.ui.video

import android.app.Application
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Parcelable
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.squareup.moshi.JsonClass
import com.dorrerix.teleprompter.base.TeleApplication
import com.dorrerix.teleprompter.manager.recognize.individual.CustomSpeechRecognizeManager2
import com.dorrerix.teleprompter.ui.detail.record.entity.VideoClip
import com.dorrerix.teleprompter.ui.detail.record.entity.VideoClipList
import com.dorrerix.teleprompter.ui.video.entity.SubtitleEntity
import com.dorrerix.teleprompter.ui.video.entity.VideoEntity
import com.dorrerix.base.utils.launchSafely
import com.dorrerix.base.utils.toast
import app.project.prompter.config.ConfigManager
import core.app.feature.manager.EditableVideoManager
import common.modules.app.record.RecordController
import core.app.feature.util.MediaFileUtil
import core.app.feature.util.MediaStoreHelper
import app.modules.prompter.utils.analytics.Analytics
import core.app.feature.util.ext.scaledFrameAt
import core.app.feature.util.ext.videoDuration
import core.app.feature.util.ext.withMediaMetadataRetriever
import com.dorrerix.logger.AppLogger
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.daasuu.mp4compose.composer.Mp4Composer
import dagger.hilt.android.lifecycle.HiltViewModel
import id.zelory.compressor.saveBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.parcelize.Parcelize
import timber.log.Timber
import javax.inject.Inject
import java.io.File
import kotlin.coroutines.resume

@HiltViewModel
class VideoViewModel @Inject constructor(handle: SavedStateHandle, val app: Application) : AndroidViewModel(app) {
    //合成是否进行中
    val onMergeVideo = handle.getLiveData<Boolean>("isOnMergeVideo")

    //转码是否进行中
    val onMirrorVideo = handle.getLiveData<Boolean>("isOnMirrorVideo")

    //转码进度0~100
    val mirrorProgress = handle.getLiveData<Int>("mirrorProgress")

    //合成进度0~100
    val videoProgress = handle.getLiveData<Int>("videoProgress")
    //发布到媒体库状态
    val publishState = handle.getLiveData<PublishStatus>("isPublishToMedia")

    /**
     * Holds the video currently being worked on. publishToMediaStore, recognizeSubtitle,
     * saveToLocal, addVideoSubtitle and deleteVideo all read it and return early or fail when it
     * is null.
     */
    val videoData = handle.getLiveData<VideoEntity>("videoData")

    /**
     * Set to true by setVideoEntity and by saveToLocal once the entity has been stored.
     */
    var videoReady = false

    /**
     * Kept only while a mirror transcode runs, so that releaseMirrorComposer can cancel it from
     * outside the coroutine.
     */
    private var mirrorComposer: Mp4Composer? = null

    private var ffmpegSessionId = -1L // FFmpeg 会话 ID，-1 表示尚无会话


    // 合成录制片段，按需镜像转码，并暴露合成状态
    fun initVideo(data: VideoClipList, isOnLocal: Boolean) {
        // Any exception in the block clears both busy flags, so the UI cannot stay stuck in a
        // merging or mirroring state. A non-empty message is shown as a toast on the main thread.
        viewModelScope.launchSafely(
            onError = {
                onMergeVideo.value = false
                onMirrorVideo.value = false
                AppLogger.report(Throwable("视频处理失败", it))
                it.message?.takeIf { msg -> msg.isNotEmpty() }?.let { msg ->
                    MainScope().launch {
                        TeleApplication.getInstance().toast(msg)
                    }
                }
            }
        ) {
            // Clips whose files are missing are dropped before merging. If none are left, nothing
            // happens and no flags are raised.
            val clips = data.videoList.filter {
                File(it.filePath).exists()
            }
            if (clips.isEmpty()) return@launchSafely

            val videoDir = MediaFileUtil.getVideoDir()

            if (!videoDir.exists()) return@launchSafely
            // Mirroring is requested by data.mirror. needMirror stays true until the transcode
            // returns.
            needMirror = data.mirror
            onMergeVideo.value = true
            // mergeInner returns an empty string on failure, and that ends the chain here.
            val mergedPath = mergeInner(clips, videoDir)
            onMergeVideo.value = false
            if (mergedPath.isNotEmpty()) {
                saveClipEntity(videoDir, mergedPath, data.content)
            } else {
                return@launchSafely
            }
            // Without mirroring, the merged file is the final result and is not saved to the local
            // list.
            if (!data.mirror) return@launchSafely

            // 已开启该功能
            onMirrorVideo.value = true
            // The mirrored file replaces the merged one in videoData. The merged file is deleted
            // only when the mirror succeeded, so a failed transcode still leaves a usable video.
            val mirrorPath = transcodeVideo(mergedPath, videoDir)
            onMirrorVideo.value = false
            needMirror = false
            if (mirrorPath.isNotEmpty()) {
                saveClipEntity(videoDir, mirrorPath, data.content)
                File(mergedPath).delete()
                if (isOnLocal) {
                    saveToLocal(mirrorPath)
                }
            } else {
                return@launchSafely
            }
        }
    }

    /**
     * Used when an existing video is opened instead of merged; it marks the video as ready right
     * away.
     */
    fun setVideoEntity(data: VideoEntity) {
        videoData.value = data
        videoReady = true
    }


    // 检查是否所有视频片段的镜头朝向一致
    private fun allClipsSameRotation(clips: List<VideoClip>): Boolean {
        // Compares lenFacing of every clip with the first clip's. An empty list returns true.
        if (clips.isEmpty()) return true

        val firstRotation = clips[0].lenFacing
        return clips.all { it.lenFacing == firstRotation }
    }

    /**
     * Suspends until one of three things happens: the copy finishes or FFmpeg calls back. It
     * resumes with the output path on success and with an empty string on FFmpeg failure. Each
     * call writes a new file named after the current time.
     */
    private suspend fun mergeInner(clips: List<VideoClip>, videoDir: File): String = suspendCancellableCoroutine { continuation ->
        //计算总时长
        val totalDuration: Long = calcTotalDuration(clips)
        val outputFile = File(videoDir, "${System.currentTimeMillis()}.mp4")

        // A single clip needs no FFmpeg work and is copied as it is, so no progress is posted.
        if (clips.size == 1) {
            File(clips.first().filePath).copyTo(outputFile, overwrite = false)
            continuation.resume(outputFile.absolutePath)
            Analytics.onEvent(app, "RecordingDone")
        } else {
            // Only the first clip's size is read and applied to every input. A value that is
            // missing or not a number falls back to 720 or 1280.
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(clips.first().filePath)
            } catch (e: Exception) {
                retriever.release()
                throw e
            }
            // 分别获取宽和高
            val width = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull() ?: 720
            val height = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull() ?: 1280
            retriever.release()
            // When the recorder is not landscape, width and height are swapped. For example,
            // metadata of 720x1280 becomes a scale target of 1280:720.
            val (scaleWidth, scaleHeight) = if (RecordController.isLandscape()) {
                Pair(width, height)
            } else {
                Pair(height, width)
            }

            // 生成 concat.txt 文件
            val concatFile = File(videoDir, "concat.txt")
            val concatContent = StringBuilder()
            clips.forEach { clip ->
                concatContent.append("file '${clip.filePath}'\n")
            }
            concatFile.writeText(concatContent.toString())

            // 检测所有片段镜头朝向是否一致
            if (allClipsSameRotation(clips)) {
                // If every clip came from the same lens, the streams are joined without
                // re-encoding. This is fast, but it relies on the clips sharing a compatible
                // format.
                FFmpegKit.executeAsync(
                    listOf(
                        "-f", "concat",
                        "-safe", "0",        // 允许所有文件路径
                        "-i", concatFile.absolutePath,
                        // 直接复制流，不重新编码
                        "-c", "copy",
                        outputFile.absolutePath
                    ).joinToString(" "),
                    {
                        // This branch checks isValueSuccess on the return code, while the
                        // re-encode branch uses ReturnCode.isSuccess.
                        if (it.returnCode.isValueSuccess) {
                            //合成成功了
                            continuation.resume(outputFile.absolutePath)
                            Analytics.onEvent(app, "RecordingDone")
                        } else {
                            //合成失败了
                            Timber.e("FFmpeg merge failed: ${it.output}")
                            continuation.resume("")
                        }
                    },
                    { log ->
                        Timber.d("ffmpegLog: ${log.message}")
                    },
                    { stats ->
                        ffmpegSessionId = stats.sessionId // 记录session ID
                        // Progress is elapsed output time divided by total duration. For example,
                        // 3000 of 10000 gives 0.3, which is posted as 30. Values under 0.01 or
                        // above 1.0 are not posted, and neither is anything when the total is 0.
                        // postValue is used because FFmpeg calls back off the main thread.
                        val timeInMilliseconds = stats.time
                        // 计算进度比例
                        if (totalDuration > 0) {
                            val progress = timeInMilliseconds.toFloat() / totalDuration
                            if (progress in 0.01..1.0) {
                                Timber.d("VideoViewModel:mergeInner--onProgress1= $progress")
                                videoProgress.postValue((progress * 100).toInt())
                            }
                        }
                    }
                )
            } else {
                // Clips from different lenses are re-encoded. Each input is scaled to the same
                // size with a matching display aspect ratio, so concat accepts them. Front-lens
                // clips are also flipped horizontally when cameraMirror is on in the config, and
                // the config must already be loaded or the !! throws.
                val filterParts = clips.mapIndexed { index, clip ->
                    val inputIndex = index.toString()
                    val outputLabel = "v$index"
                    val config = ConfigManager.config.value!!
                    val shouldHFlip = config.cameraMirror &&
                            clip.lenFacing == CameraCharacteristics.LENS_FACING_FRONT
                    if (shouldHFlip) {
                        "[$inputIndex:v]hflip,scale=${scaleWidth}:${scaleHeight}," +
                                "setdar=${scaleWidth}/${scaleHeight}[$outputLabel];"
                    } else {
                        "[$inputIndex:v]scale=${scaleWidth}:${scaleHeight}," +
                                "setdar=${scaleWidth}/${scaleHeight}[$outputLabel];"
                    }
                }
                val videoFilters = filterParts.joinToString("")

                // 构建输入参数列表
                val inputArgs = mutableListOf<String>()
                // 添加输入文件
                clips.forEach { clip ->
                    inputArgs.addAll(listOf("-i", clip.filePath))
                }
                // Video and audio are joined by two separate concat filters: the scaled labels
                // [v0][v1]… produce [v], and the raw audio [0:a][1:a]… produce [a]. With three
                // clips this gives concat=n=3 for each.
                val concatVideoInputs = clips.indices.joinToString("") { index ->
                    "[v${index}]"
                }
                val concatAudioInputs = clips.indices.joinToString("") { index ->
                    "[${index}:a]"
                }
                val concatFilters = "${concatVideoInputs}concat=n=${clips.size}:v=1:a=0[v];" +
                        "${concatAudioInputs}concat=n=${clips.size}:v=0:a=1[a]"

                // 合并滤镜链
                val allFilters = "$videoFilters$concatFilters"
                // 构建FFmpeg命令参数
                val ffmpegCommandArgs = mutableListOf<String>().apply {
                    // 添加输入文件参数
                    addAll(inputArgs)
                    // 添加滤镜图参数
                    addAll(listOf("-filter_complex", allFilters))
                    // 添加输出流映射
                    addAll(listOf("-map", "[v]", "-map", "[a]"))
                    // 视频编码参数
                    addAll(
                        listOf(
                            "-c:v", "libx264",
                            "-crf", "20",
                            "-vsync", "vfr",
                            "-preset", "superfast"
                        )
                    )
                    // -y overwrites an existing output file. The timestamped name normally keeps
                    // it unique.
                    addAll(listOf("-y", outputFile.absolutePath))
                }
                FFmpegKit.executeAsync(
                    ffmpegCommandArgs.joinToString(" "),
                    {
                        // Only success resumes with the path. Failure logs FFmpeg's output and
                        // resumes with an empty string, which makes initVideo stop.
                        if (ReturnCode.isSuccess(it.returnCode)) {
                            continuation.resume(outputFile.absolutePath)
                            Analytics.onEvent(app, "RecordingDone")
                            AppLogger.log("VideoViewModel:mergeInner success: ${it.output}", true)

                        } else {
                            AppLogger.log("VideoViewModel:mergeInner failed: ${it.output}", true)
                            Timber.e("FFmpeg logs: ${it.allLogsAsString}")
                            continuation.resume("")
                        }
                    },
                    {
                        Timber.d("ffmpegLog: ${it.message}")
                    },
                    { stats ->
                        ffmpegSessionId = stats.sessionId // 记录session ID
                        val timeInMilliseconds = stats.time
                        // 计算进度比例
                        if (totalDuration > 0) {
                            val progress = timeInMilliseconds.toFloat() / totalDuration
                            if (progress in 0.01..1.0) {
                                Timber.d("VideoViewModel:mergeInner--onProgress2=  $progress")
                                videoProgress.postValue((progress * 100).toInt())
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * Carries a share outcome and its URI. It can be parcelled, and the annotation has Moshi
     * generate a JSON adapter for it.
     */
    @JsonClass(generateAdapter = true)
    @Parcelize
    data class ShareResult(val result: Boolean, val uri: Uri?) : Parcelable

    /**
     * Resolves with the output path only from onCompleted(); onCanceled() and onFailed() both
     * resolve with an empty string. The composer is kept so releaseMirrorComposer can release it.
     * onProgress() is scaled by 100, so 0.42 is posted as 42.
     */
    private suspend fun transcodeVideo(inputPath: String, videoDir: File): String =
        suspendCancellableCoroutine { continuation ->
            val outputPath = File(videoDir, "${System.currentTimeMillis()}.mp4").absolutePath

            // A mirrored copy is written next to the source, using the timestamp naming scheme
            // that mergeInner uses.
            mirrorComposer = Mp4Composer(inputPath, outputPath)
                .flipHorizontal(true)
                .listener(object : Mp4Composer.Listener {
                    override fun onCurrentWrittenVideoTime(writtenTime: Long) {
                    }

                    override fun onProgress(percent: Double) {
                        mirrorProgress.postValue((percent * 100).toInt())
                    }

                    override fun onCanceled() {
                        continuation.resume("")
                    }

                    override fun onFailed(exception: Exception?) {
                        continuation.resume("")
                    }

                    override fun onCompleted() {
                        continuation.resume(outputPath)
                    }

                })
                .start()
        }

    /**
     *
     * 发布到媒体库
     */
    fun publishToMediaStore() {
        // The existence check runs before the coroutine starts, so a missing file reports FAILED
        // without ever passing through START.
        val videoFile = File(videoData.value?.videoPath ?: "")
        if (!videoFile.exists()) {
            publishState.value = PublishStatus.FAILED
            return
        }
        viewModelScope.launchSafely(
            onError = {
                publishState.value = PublishStatus.FAILED
            }
        ) {
            // Observers see START, then exactly one of SUCCESS or FAILED. An exception inside the
            // block also ends in FAILED.
            publishState.value = PublishStatus.START
            val result = MediaStoreHelper.publishVideo(app, videoFile)
            if (result.result) {
                publishState.value = PublishStatus.SUCCESS
            } else {
                publishState.value = PublishStatus.FAILED
            }
        }
    }

    /**
     * Mirrors data.mirror while initVideo is merging or transcoding, and goes back to false after
     * the transcode returns.
     */
    var needMirror = false

    /**
     * 识别字幕
     */
    fun recognizeSubtitle(progress: (progress: Int) -> Unit, onSuccess: (SubtitleEntity) -> Unit, onError: () -> Unit = {}) {
        // Speech recognition always works on videoOriPath, the unsubtitled source, rather than
        // videoPath. The audio goes to one fixed cache file, so each call overwrites the previous
        // extraction.
        val videoEntity = videoData.value ?: return
        val audioPath = File(app.cacheDir, "temp.wav").absolutePath
        try {
            MediaFileUtil.extractAudio(
                videoEntity.videoOriPath,
                audioPath,
                { wavPath ->
                    val subtitleEntity = SubtitleEntity(oriVideoPath = videoEntity.videoOriPath)
                    // The recognizer reports fractional progress, and this code multiplies it by
                    // 100 for the caller, so 0.42 becomes 42.
                    subtitleEntity.subtitles = CustomSpeechRecognizeManager2.beginSpeechToTextWithVad(wavPath) {
                        // 进度乘以100得到百分比
                        progress((it * 100).toInt())
                        Timber.d("vad 翻译进度----------$it")
                    }
                    // onSuccess is called only when workStatus is true. Otherwise neither
                    // onSuccess nor onError is called.
                    if (CustomSpeechRecognizeManager2.workStatus) {
                        onSuccess(subtitleEntity)
                    }
                },
                {
                    onError()
                }
            )
        } catch (e: Exception) {
            AppLogger.log("VideoViewModel:recognizeSubtitle--exception $e", true)
            onError()
        }
    }
    var subtitleMode = false

    // 已加上字幕（保存或分享前先烧录）
    var onPublish = false

    var isPublishing = false

    /**
     * 保存前把 path 记入本地成片：videoData 指向 path，并带上时长与封面
     */
    suspend fun prepareSave(path: String) = saveToLocal(path)

    /**
     *
     * 保存视频封面与时长，并写入本地记录
     */
    suspend fun saveToLocal(path: String) {
        // A path that is already stored is skipped, so repeated saves or shares of the same file
        // do not add duplicates.
        if (EditableVideoManager.isSaved(path)) {
            return
        }
        // Work happens on the IO dispatcher because it decodes a frame, writes a PNG and updates
        // storage.
        val videoEntity = videoData.value ?: return
        withContext(Dispatchers.IO) {
            val outputFile = File(videoEntity.videoDir, "${System.currentTimeMillis()}.png")
            // Cover and duration are read from the current videoPath before it is replaced with
            // path. The cover frame is requested at 2 * 100 * 1000 = 200000 and scaled to
            // 324x468.
            withMediaMetadataRetriever(videoEntity.videoPath) {
                val videoFrameMinTime = 2 * 100 * 1000L
                val videoFrame =
                    scaledFrameAt(videoFrameMinTime, 324, 468)
                // A null frame leaves the cover unset but still stores the entity, with its
                // duration and the new path.
                if (videoFrame != null) {
                    saveBitmap(videoFrame, outputFile)
                    videoFrame.recycle()
                }
                videoEntity.duration = videoDuration()
            }
            // coverPath changes only when the PNG was actually written, so an earlier cover is
            // kept otherwise.
            if (outputFile.exists()) {
                videoEntity.coverPath = outputFile.absolutePath
            }
            videoEntity.videoPath = path
            EditableVideoManager.save(videoEntity.copy())
            videoReady = true
        }
    }


    /**
     * 保存合成后的视频信息
     */
    private fun saveClipEntity(videoDir: File, path: String, content: String) {
        // An empty path means the previous step failed, and videoData stays as it was.
        if (path.isEmpty()) {
            return
        }
        // Both videoPath and videoOriPath start as the same file. Later steps may change
        // videoPath, but subtitle work keeps reading videoOriPath.
        videoData.value = VideoEntity().apply {
            this.videoPath = path
            this.videoOriPath = path
            this.size = File(path).length()
            this.time = System.currentTimeMillis()
            this.content = content
            this.videoDir = videoDir.absolutePath
        }
    }

    /**
     * 给视频物理添加字幕，
     */
    fun addVideoSubtitle(entity: SubtitleEntity, onProgress: (progress: Int) -> Unit, onFinish: (isSuccess: Boolean) -> Unit) {
        // The duration stored in the entity is only a fallback. It is replaced by the duration
        // read from the source file, which is then used for progress.
        try {
            val videoEntity = videoData.value ?: return
            val videoPath = entity.oriVideoPath
            var totalDurationMs = videoEntity.duration
            withMediaMetadataRetriever(videoPath) {
                totalDurationMs = videoDuration()
            }
            val filterComplex = buildSubtitleFilter(entity)
            val outputDir = File(videoPath).parent
            // The output goes in the source file's folder. It is assigned before FFmpeg starts, so
            // onFinish callers can read subtitleOutputPath to find the result.
            subtitleOutputPath = "$outputDir/${System.currentTimeMillis()}_subtitle.mp4"
            FFmpegKit.executeAsync(
                listOf(
                    "-y",
                    "-i",
                    videoPath,
                    "-c:v",       //字幕使用libx264
                    "libx264",
                    "-vf",
                    filterComplex,
                    "-crf",
                    "18",
                    "-threads",
                    0,
                    "-preset",
                    "ultrafast",
                    "-c:a",
                    "copy",
                    subtitleOutputPath
                ).joinToString(" "),
                { session ->
                    if (ReturnCode.isSuccess(session.returnCode)) {
                        // -c:a copy keeps the original audio untouched, and only the video is
                        // re-encoded with the drawtext filters.
                        AppLogger.log("✅ 字幕烧录成功", true)
                        onFinish(true)
                    } else {
                        AppLogger.log("❌ 字幕烧录失败：${session.output}", true)
                        onFinish(false)
                    }
                },
                {
                    Timber.d("ffmpegLog: ${it.message}")
                },
                { //监听进度
                    // Progress uses the same ratio and 0.01 to 1.0 window as the merge. For
                    // example, 5000 ms of a 20000 ms video reports 25.
                    val timeInMs = it.time
                    if (totalDurationMs > 0) {
                        val progress = timeInMs.toFloat() / totalDurationMs
                        if (progress in 0.01..1.0) {
                            Timber.d("VideoViewModel:addVideoSubtitle-------进度$progress")
                            onProgress((progress * 100).toInt())
                        }
                    }
                }
            )
        } catch (e: Exception) {
            AppLogger.log("VideoViewModel:addVideoSubtitle--exception $e", true)
            onFinish(false)
        }
    }


    /**
     * Written only by addVideoSubtitle and read-only from outside. It holds the latest burn target
     * even if that burn failed.
     */
    var subtitleOutputPath: String = ""
        private set

    /**
     * Builds one drawtext filter per subtitle line and joins them with commas into a single chain.
     * Each line is visible only between its own startTime and endTime. An exception, for example
     * while copying the font, returns an empty string, and so does a list with no subtitles.
     */
    fun buildSubtitleFilter(subtitleData: SubtitleEntity): String {
        try {
            val fontPath = copyFontFile(app)
            return subtitleData.subtitles.joinToString(",") {
                // Newlines become literal \n. The command's quotes are dropped when it is split
                // into arguments, so colons, apostrophes and commas are escaped for both levels of
                // the filter graph, or they would end the text option, open a quote or split the
                // chain. For example, "a:b" becomes "a\\\:b". The commas inside enable are escaped
                // too, so they do not split the filter chain.
                val safeText = it.text.replace("\n", "\\n").replace(":", "\\\\\\:")
                    .replace("'", "\\\\\\'").replace(",", "\\\\\\,")
                "drawtext=fontfile='${fontPath}'" +
                        ":text='${safeText}'" +
                        ":fontsize=${subtitleData.fontSize}" +
                        ":fontcolor=${subtitleData.fontColor}" +
                        ":x='${subtitleData.positionX} - text_w/2'" +   // 水平居中
                        ":y=${subtitleData.positionY}" +                 // 固定高度
                        ":borderw=${subtitleData.strokeWidth}" +
                        ":bordercolor=${subtitleData.strokeColor}" +
                        ":enable='between(t\\," +
                        "${it.startTime}\\," +
                        "${it.endTime}" +
                        ")'"
            }
        } catch (e: Exception) {
            // Any exception is logged and returns an empty filter string.
            AppLogger.log("VideoViewModel:addVideoSubtitle--exception $e", true)
        }
        return ""
    }

    fun cancelFfmpeg() {
        // Cancels the session recorded from the latest statistics callback. Before any statistics
        // arrive the id is still -1.
        FFmpegKit.cancel(ffmpegSessionId)
    }

    /**
     * Cancelling the composer triggers its onCanceled, which resumes transcodeVideo with an empty
     * string.
     */
    fun releaseMirrorComposer() {
        mirrorComposer?.cancel()
        mirrorComposer = null
    }

    /**
     * The asset is copied into the cache once. Later calls find the file and reuse it, because
     * drawtext needs a real file path rather than an asset stream.
     */
    fun copyFontFile(context: Context): File {
        val fontsDir = File(context.cacheDir, "fonts")
        if (!fontsDir.exists()) fontsDir.mkdirs()
        val fontFile = File(fontsDir, "Alibaba-PuHuiTi-Bold.ttf")
        if (!fontFile.exists()) {
            context.assets.open("font/Alibaba-PuHuiTi-Bold.ttf").use { inputStream ->
                fontFile.outputStream().use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
        }
        return fontFile
    }

    /**
     * The folder is removed only when the current video has not been stored. The analytics event
     * is sent in every case, even when videoData is null.
     */
    fun deleteVideo() {
        val videoEntity = videoData.value
        if (videoEntity != null && !EditableVideoManager.isSaved(videoEntity.videoPath)) {
           videoData.value?.deleteVideoDir()
        }
        Analytics.onEvent(app, "RecordingDone-throw")
    }

    /**
     * Returns null for a missing file. Otherwise it first stores the video locally and then builds
     * a content URI. The authority is the package name plus .fileprovider, which must match the
     * provider declared for the app.
     */
    suspend fun getShareUri(path: String): Uri? {
        val videoFile = File(path)
        if (!videoFile.exists()) return null
        val videoPath = videoFile.absolutePath
        saveToLocal(videoPath)
        return FileProvider.getUriForFile(
            app,
            "${app.packageName}.fileprovider",
            videoFile
        )
    }

    /**
     * One retriever is reused for every clip and released after summing. A clip whose duration
     * cannot be read counts as 0. For example, 4000, an unreadable clip and 6000 total 10000.
     */
    private fun calcTotalDuration(clips: List<VideoClip>):Long {
        val retriever = MediaMetadataRetriever()
        return clips.map {
            try {
                retriever.setDataSource(it.filePath)
                retriever.videoDuration()
            } catch (e: Exception) {
                Timber.e("Failed to read duration: ${it.filePath}, error: $e")
                0L
            }
        }.sum().toLong().also {
            retriever.release()
        }
    }

    /**
     * publishToMediaStore moves this through START to SUCCESS or FAILED.
     */
    enum class PublishStatus {
        START,
        SUCCESS,
        FAILED,
        RESET
    }
}
