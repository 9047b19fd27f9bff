/*
 * Persists two JSON records in BaseValue: the in-progress editable recording, written and removed
 * whole, and the list of finished videos. The list is loaded once on first use and then kept in
 * memory. Every change goes through updateVideoList, which changes the list, rewrites the stored
 * JSON and posts the list to LiveData observers.
 */
package core.app.feature.manager

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dorrerix.base.BaseValue
import com.dorrerix.base.utils.MoshiUtils
import com.dorrerix.teleprompter.ui.detail.record.entity.SaveEditableVideoEntity
import com.dorrerix.teleprompter.ui.video.entity.VideoEntity
import com.squareup.moshi.Types

/**
 * 本地视频记录：
 * 1. 拍摄中的可编辑视频（片段、暂停点、文本位置），以 JSON 存于 BaseValue，便于继续录制；
 * 2. 已合成的成片列表（VideoEntity），以 JSON 存于 BaseValue，供“成片”列表观察。
 */
object EditableVideoManager {

    private const val KEY_EDITABLE_VIDEO = "key_editable_video"
    private const val KEY_VIDEO_LIST = "key_video_list"

    private val editableAdapter by lazy { MoshiUtils.moshi.adapter(SaveEditableVideoEntity::class.java) }
    private val listAdapter by lazy {
        MoshiUtils.moshi.adapter<List<VideoEntity>>(
            Types.newParameterizedType(List::class.java, VideoEntity::class.java)
        )
    }

    private val videoList: MutableList<VideoEntity> by lazy {
        val json = BaseValue.get(KEY_VIDEO_LIST, "")
        // A missing key and unparsable JSON both give an empty list, so a corrupt store starts
        // over instead of throwing.
        val saved = if (json.isEmpty()) null else runCatching { listAdapter.fromJson(json) }.getOrNull()
        saved.orEmpty().toMutableList()
    }

    /**
     * The same mutable list instance is posted each time, so observers also see changes made to it
     * in place.
     */
    private val videoListLive by lazy { MutableLiveData(videoList) }

    /** 保存拍摄中的可编辑视频 */
    fun save(data: SaveEditableVideoEntity) {
        BaseValue.save(KEY_EDITABLE_VIDEO, editableAdapter.toJson(data))
    }

    /** 清除拍摄中的可编辑视频 */
    fun clear() {
        BaseValue.removeValueForKey(KEY_EDITABLE_VIDEO)
    }

    /** 记入一个成片 */
    fun save(video: VideoEntity) {
        updateVideoList { add(video) }
    }

    /** 该路径的视频是否已记入成片列表 */
    fun isSaved(path: String): Boolean = videoList.any { it.videoPath == path }

    /**
     * 成片的目录还有其他成片共用时为 true：删除时只删它自己的视频和封面，不删目录
     */
    fun isDirShared(video: VideoEntity): Boolean =
        videoList.any { it !== video && it.videoDir == video.videoDir }

    /** 修改成片列表，保存并通知观察者 */
    fun updateVideoList(block: MutableList<VideoEntity>.() -> Unit) {
        videoList.block()
        BaseValue.save(KEY_VIDEO_LIST, listAdapter.toJson(videoList))
        // postValue lets callers run this off the main thread.
        videoListLive.postValue(videoList)
    }

    fun getVideoListLiveData(): LiveData<MutableList<VideoEntity>> = videoListLive
}
