/*
 * Builds the prompter settings once, when the object is first used, and keeps them in one
 * LiveData. load merges the JSON copy in BaseValue with the user's local_config row, whose columns
 * win, or inserts a row when the user has none. changeConfig publishes an edited copy, and save
 * writes it back to both stores; row tracks the last row written.
 */
package app.project.prompter.config

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.modules.prompter.config.theme.ColorMode
import com.dorrerix.base.BaseValue
import com.dorrerix.base.utils.MoshiUtils
import com.dorrerix.teleprompter.base.TeleApplication
import com.dorrerix.teleprompter.data.dao.DraftDatabase
import com.dorrerix.teleprompter.data.entities.ConfigEntity
import com.dorrerix.teleprompter.data.entities.LocalConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import lib.prompter.app.model.scroll.RecordMode
import shared.modules.teleprompter.user.UserManager
import java.util.concurrent.Executors

/**
 * 提词配置：当前用户的 [ConfigEntity]，存于 Room 的 local_config 表（表中没有的列，如透明度、
 * 倒计时、字体颜色、阅读线、画板镜像、悬浮比例，随整份配置以 JSON 存于 BaseValue）。
 * 首次访问时同步读出，之后每次 changeConfig 写回并重新发布。
 */
object ConfigManager {

    /**
     * Holds the whole ConfigEntity as JSON, including the fields that local_config has no column
     * for.
     */
    private const val KEY_CONFIG = "key_prompter_config"

    private val dao by lazy {
        DraftDatabase.getDatabase(TeleApplication.instance).localConfigDao()
    }
    private val jsonAdapter by lazy { MoshiUtils.moshi.adapter(ConfigEntity::class.java) }

    /** 写库在单线程上按顺序执行 */
    private val writer = Executors.newSingleThreadExecutor()

    /**
     * Declared before configData so that load() can assign it during initialisation; declared
     * after, its default would overwrite the loaded row.
     */
    private var row = LocalConfig()

    private val configData = MutableLiveData(load())

    /** 当前配置，访问时已读出 */
    val config: LiveData<ConfigEntity> = configData

    /** 阅读线距稿件顶部的距离（px），由稿件的行高得出 */
    val readLineTop: LiveData<Int> = MutableLiveData()

    /** 调节速度时为 true（停止滚动），调完为 false（回到开头） */
    val scrollStopped: LiveData<Boolean> = MutableLiveData(false)

    /**
     * Must run on the main thread, as it sets LiveData.value. The value is non-null because
     * configData starts with load()'s result.
     */
    fun changeConfig(block: ConfigEntity.() -> Unit) {
        val entity = configData.value!!.copy().apply(block)
        configData.value = entity
        save(entity)
    }

    /**
     * Sets the value only on a change, so observers do not see the same state twice.
     */
    fun setAdjustingSpeed(adjusting: Boolean) {
        val stopped = scrollStopped as MutableLiveData
        if (stopped.value != adjusting) stopped.value = adjusting
    }

    fun updateLineHeight(height: Int) {
        val top = readLineTop as MutableLiveData
        if (top.value != height) top.postValue(height)
    }

    private fun load(): ConfigEntity {
        val userId = UserManager.getUserId()
        val stored = BaseValue.get(KEY_CONFIG, "").takeIf { it.isNotEmpty() }
            ?.let { runCatching { jsonAdapter.fromJson(it) }.getOrNull() }
        val base = stored ?: ConfigEntity()
        // Room refuses queries on the main thread; the IO blocks touch only locals, since this runs
        // while the object is still being initialised
        val dao = dao
        val saved = runBlocking(Dispatchers.IO) { dao.queryByUser(userId) }
        return run {
            // A new row gets the id that insert returns, so later updates reach it. Stored
            // ordinals outside the enums fall back to LINEAR and MODE_DARK, and any non-zero
            // cameraMirror reads as true.
            if (saved == null) {
                val newRow = toRow(base, LocalConfig(userId = userId))
                newRow.configId = runBlocking(Dispatchers.IO) { dao.insert(newRow) }
                row = newRow
                base
            } else {
                row = saved
                base.copy(
                    speed = saved.speed,
                    draftSize = saved.draftSize,
                    draftColor = saved.draftColor,
                    orientation = saved.orientation,
                    openApp = saved.openApp,
                    scrollModel = RecordMode.values().getOrElse(saved.scrollModel) { RecordMode.LINEAR },
                    cameraFace = saved.lensFacing,
                    draftMode = ColorMode.values().getOrElse(saved.draftMode) { ColorMode.MODE_DARK },
                    cameraMirror = saved.cameraMirror != 0
                )
            }
        }
    }

    /**
     * The JSON is saved on the caller's thread, while row updates go to writer, so they reach the
     * database in call order.
     */
    private fun save(entity: ConfigEntity) {
        BaseValue.save(KEY_CONFIG, jsonAdapter.toJson(entity))
        val newRow = toRow(entity, row.copy())
        row = newRow
        writer.execute { dao.update(newRow) }
    }

    /**
     * Enums become ordinals and cameraMirror becomes 1 or 0; columns not set here keep target's
     * values.
     */
    private fun toRow(entity: ConfigEntity, target: LocalConfig): LocalConfig = target.apply {
        speed = entity.speed
        draftSize = entity.draftSize
        draftColor = entity.draftColor
        lensFacing = entity.cameraFace
        draftMode = entity.draftMode.ordinal
        orientation = entity.orientation
        cameraMirror = if (entity.cameraMirror) 1 else 0
        openApp = entity.openApp
        scrollModel = entity.scrollModel.ordinal
    }
}
