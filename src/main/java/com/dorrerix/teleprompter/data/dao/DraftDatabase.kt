/*
 * Defines the Room database that holds drafts and per-user local configuration, exposes one DAO
 * for each, and upgrades older on-disk schemas step by step from version 1 to 6. Callers get the
 * single shared instance through getDatabase, which builds it lazily with every migration
 * registered. Each migration assumes the table shape left by the one before it.
 */
package com.dorrerix.teleprompter.data.dao

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.dorrerix.teleprompter.data.entities.Draft
import com.dorrerix.teleprompter.data.entities.LocalConfig
import lib.core.app.data.dao.DraftDao
import shared.modules.teleprompter.user.UserManager
import com.dorrerix.base.BaseValue
import timber.log.Timber

/**
 * The version must match the highest migration target; raising it without a matching Migration
 * lets the destructive fallback wipe existing drafts.
 */
@Database(
    entities = [Draft::class, LocalConfig::class],
    version = 6, autoMigrations = [], exportSchema = false
)
abstract class DraftDatabase : RoomDatabase() {
    abstract fun draftDao(): DraftDao
    abstract fun localConfigDao(): LocalConfigDao

    companion object {
        /**
         * Volatile makes the instance written under the lock visible to threads that read it
         * without the lock in getDatabase.
         */
        @Volatile
        private var INSTANCE: DraftDatabase? = null

        /**
         * SQLite cannot change a primary key in place, so drafts are copied into new_drafts, the
         * old table is dropped, and the copy is renamed, in that order; local_config is created
         * here as well.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            // Read once, when this object is initialised; with no user it becomes the empty
            // string, which is then written as the owner of every migrated draft.
            private val userId: String = UserManager.getUser()?.userId ?: ""
            private val defaultDraftColor = -1

            // createDate feeds both modify_time and draft_id, so each draft's id becomes its old
            // creation value stored as text; modify_time is then integer-divided by 1000, e.g.
            // 12345 becomes 12.
            override fun migrate(database: SupportSQLiteDatabase) {

                Timber.tag("baili").d("migrate start -> userid=$userId")
                database.execSQL(
                    """
                CREATE TABLE local_config (
                    config_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    user_id TEXT NOT NULL DEFAULT '',
                    speed INTEGER NOT NULL DEFAULT 250,
                    draft_size INTEGER NOT NULL DEFAULT 18,
                    draft_color INTEGER NOT NULL DEFAULT $defaultDraftColor,
                    lens_facing INTEGER NOT NULL DEFAULT 0,
                    draft_mode INTEGER  NOT NULL DEFAULT 0)
                """.trimIndent()
                )

                // 创建新的临时表 new_drafts
                database.execSQL(
                    """CREATE TABLE new_drafts (
    draft_id TEXT PRIMARY KEY NOT NULL ,
    user_id TEXT NOT NULL DEFAULT '',
    course INTEGER DEFAULT 0 NOT NULL,
    server_id TEXT DEFAULT '' NOT NULL,
    draft_content TEXT DEFAULT '' NOT NULL,
    modify_time INTEGER  DEFAULT 0 NOT NULL)"""
                )

                // 将旧表 drafts 的数据插入到新表 new_drafts
                database.execSQL(
                    """INSERT INTO new_drafts (draft_content, modify_time,draft_id)
SELECT text, createDate, createDate FROM drafts"""
                )

                // 更新新表中的 modify_time 字段
                database.execSQL("UPDATE new_drafts SET modify_time = modify_time/1000")
                // 写入当前用户的 userId
                database.execSQL(
                    """
                    UPDATE new_drafts SET user_id = ?
                    """.trimIndent(),
                    arrayOf<Any?>(userId)
                )
                // 删除旧表 drafts
                database.execSQL("DROP TABLE drafts")
                // 将新表重命名为旧表
                database.execSQL("ALTER TABLE new_drafts RENAME TO drafts")
            }
        }

        /**
         * SQLite's ADD COLUMN needs a default for a NOT NULL column, so existing drafts start with
         * modified = 0.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {

            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """ALTER TABLE drafts ADD COLUMN modified INTEGER DEFAULT 0 NOT NULL"""
                )
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {

            override fun migrate(database: SupportSQLiteDatabase) {
                // orientation is nullable with no default, so existing config rows get NULL; the
                // other three columns are NOT NULL and fill existing rows from their defaults.
                database.execSQL(
                    """ALTER TABLE local_config ADD COLUMN orientation INTEGER"""
                )
                database.execSQL(
                    """ALTER TABLE local_config ADD COLUMN camera_mirror INTEGER DEFAULT 0 NOT NULL"""
                )
                database.execSQL(
                    """ALTER TABLE local_config ADD COLUMN open_app TEXT DEFAULT '' NOT NULL"""
                )
                database.execSQL(
                    """ALTER TABLE local_config ADD COLUMN scroll_model INTEGER DEFAULT 0 NOT NULL"""
                )
            }
        }

        /**
         * Changes draft_mode's default from 0 to 1; SQLite cannot alter a column default, so the
         * table is renamed aside, recreated, refilled and the old copy dropped.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE local_config RENAME TO local_config_temp")
                database.execSQL(
                    """
                            CREATE TABLE local_config (
                            config_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                            user_id TEXT NOT NULL DEFAULT '',
                            speed INTEGER NOT NULL DEFAULT 250,
                            draft_size INTEGER NOT NULL DEFAULT 18,
                            draft_color INTEGER NOT NULL DEFAULT -1,
                            lens_facing INTEGER NOT NULL DEFAULT 0,
                            draft_mode INTEGER  NOT NULL DEFAULT 1,
                            orientation INTEGER,
                            camera_mirror INTEGER DEFAULT 0 NOT NULL,
                            open_app TEXT DEFAULT '' NOT NULL,
                            scroll_model INTEGER DEFAULT 0 NOT NULL)
                    """.trimIndent()
                )
                // Lists every column, config_id included, so existing rows keep their ids and
                // stored draft_mode values; only rows inserted later get the new default of 1.
                database.execSQL(
                    """
                            INSERT INTO local_config (config_id, user_id, speed, draft_size, draft_color, lens_facing,
                            draft_mode, orientation, camera_mirror, open_app, scroll_model)
                            SELECT config_id, user_id, speed, draft_size, draft_color, lens_facing,
                            draft_mode, orientation, camera_mirror, open_app, scroll_model FROM local_config_temp
                    """.trimIndent()
                )
                database.execSQL("DROP TABLE local_config_temp")
            }
        }

        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // 添加 create_time 字段
                database.execSQL(
                    """ALTER TABLE drafts ADD COLUMN create_time INTEGER  DEFAULT 0 NOT NULL"""
                )
                
                // 把当前用户的最后上传时间重置为0
                val userId = UserManager.getUserId()
                // Writes 0 under a key built from the current user id, a side effect outside this
                // database that runs whenever this upgrade does.
                BaseValue.save("DRAFT_LAST_UPLOAD_TIME_$userId", 0)
            }
        }

        /**
         * The unlocked read skips synchronising once built; the second check inside the lock keeps
         * two threads that both saw null from each building a database.
         */
        fun getDatabase(context: Context): DraftDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }
        }

        /**
         * An install at version 1 runs all five migrations in sequence; any version with no path
         * to 6 triggers the destructive fallback, which drops all tables and their data.
         */
        private fun buildDatabase(context: Context): DraftDatabase {
            return Room.databaseBuilder(
                context,
                DraftDatabase::class.java,
                "draft_database"
            ).addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .addMigrations(MIGRATION_3_4)
                .addMigrations(MIGRATION_4_5)
                .addMigrations(MIGRATION_5_6)
                .fallbackToDestructiveMigration()
                .build()
        }
    }
}
