/*
 * Defines the Room database holding one view_history table at schema version 3, built once as a
 * lazy singleton. Every time the database opens, a callback reinstalls a trigger that keeps only
 * the newest rows after each insert. Both migrations backfill derived columns through updateItems.
 * That helper parses each row's stored item JSON, lets an updater fill the new values, writes them
 * back, and then deletes every row whose item could not be processed.
 */
package flipboard.history

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery
import viewhistory.ViewHistoryDao as FranchiseMeta
import app.viewhistory.ValidItemJsonConverter
import app.viewhistory.ViewHistoryHelper
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import app.ads2.CrashReporter

@androidx.room.Database(entities = [FeedItemViewHistory::class], version = 3, exportSchema = false)
abstract class ViewHistoryDatabase : RoomDatabase() {
    abstract fun viewHistoryDao(): FranchiseMeta

    companion object {
        // Keeps only the newest entries, up to the configured maximum
        private val triggerSql = """
            CREATE TRIGGER IF NOT EXISTS trim_view_history_table AFTER INSERT ON view_history
            BEGIN
            DELETE FROM view_history WHERE id NOT IN (SELECT id FROM view_history ORDER BY time_viewed DESC LIMIT ${AppSettings.getInstance().historyMaxItemCount});
            END;
        """.trimIndent()
        private val allItemsQuery: SupportSQLiteQuery = AllItemsQuery()
        private val triggerCallback: RoomDatabase.Callback = TriggerCallback()
        private val migration1To2: Migration = Migration1To2()
        private val migration2To3: Migration = Migration2To3()

        // Rewrites every row through the updater; rows whose item cannot be processed are deleted
        private fun updateItems(
            database: SupportSQLiteDatabase,
            updater: (
                values: ContentValues,
                item: ValidItem<FeedItem>
            ) -> Unit
        ) {
            val values = ContentValues()
            val cursor = database.query(allItemsQuery)
            cursor.use {
                database.beginTransaction()
                val jsonParser = ValidItemJsonConverter()
                val allIds = mutableListOf<String>()
                while (cursor.moveToNext()) {
                    try {
                        val id = cursor.getString(cursor.getColumnIndexOrThrow("id"))
                        val validItemStr = cursor.getString(cursor.getColumnIndex("valid_item"))
                        val item = jsonParser.fromJson(validItemStr)
                        values.clear()
                        updater(values, item)
                        // With CONFLICT_IGNORE an update that violates a constraint is skipped
                        // without an error, so that row keeps its old values but is still counted
                        // as kept.
                        database.update(
                            "view_history",
                            SQLiteDatabase.CONFLICT_IGNORE,
                            values,
                            "id=?", arrayOf(id)
                        )
                        allIds.add(id)
                    } catch (ignore: Exception) {
                        CrashReporter.recordException(ignore)
                    }
                }
                if (allIds.isNotEmpty()) {
                    // For kept ids [a, c], "?,".repeat(1) + "?)" gives "id NOT IN (?,?)", one
                    // placeholder per id, so row b, which failed to parse, is deleted.
                    val whereClause = "id NOT IN (" + "?,".repeat(allIds.size - 1) + "?)"
                    database.delete("view_history", whereClause, allIds.toTypedArray())
                } else {
                    // With no kept ids the NOT IN list would be empty, so every row is deleted
                    // directly instead.
                    database.execSQL("DELETE FROM view_history")
                }
                database.setTransactionSuccessful()
                database.endTransaction()
            }
        }

        fun getInstance(): ViewHistoryDatabase {
            return holder.value
        }

        private val holder: Lazy<ViewHistoryDatabase> = lazy(DatabaseFactory)
    }

    internal class TriggerCallback : RoomDatabase.Callback() {
        override fun onOpen(db: SupportSQLiteDatabase) {
            super.onOpen(db)
            // The existing trigger is dropped first because CREATE TRIGGER IF NOT EXISTS would
            // otherwise keep an older trigger with a stale limit.
            db.execSQL("DROP TRIGGER IF EXISTS trim_view_history_table")
            db.execSQL(triggerSql)
        }
    }

    private class Migration1To2 : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.beginTransaction()
            // The schema changes are committed in their own transaction before updateItems opens a
            // second one for the backfill.
            database.execSQL("ALTER TABLE view_history ADD COLUMN title TEXT DEFAULT(null)")
            database.execSQL("ALTER TABLE view_history ADD COLUMN publisher_name TEXT DEFAULT(null)")
            database.execSQL("ALTER TABLE view_history ADD COLUMN domain_name TEXT DEFAULT(null)")
            // NOT NULL needs a default here so that existing rows stay valid until the backfill
            // writes their real type.
            database.execSQL("ALTER TABLE view_history ADD COLUMN item_type TEXT NOT NULL DEFAULT ''")
            database.execSQL("CREATE INDEX type_index ON view_history(item_type)")
            database.setTransactionSuccessful()
            database.endTransaction()
            updateItems(database, FullItemValuesUpdater::putItemValues)
        }
    }

    private class Migration2To3 : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Only publisher_name is re-derived; the other columns added in version 2 keep their
            // values.
            updateItems(database, PublisherNameUpdater::putPublisherName)
        }
    }

    private object DatabaseFactory : () -> ViewHistoryDatabase {
        /**
         * Uses the context held by FlipboardManager; the holder's default lazy is synchronised, so
         * concurrent first calls still build one instance.
         */
        override fun invoke(): ViewHistoryDatabase {
            return Room.databaseBuilder(
                FlipboardManager.instance.context,
                ViewHistoryDatabase::class.java,
                "view_history_database"
            )
                .addCallback(triggerCallback)
                .addMigrations(migration1To2)
                .addMigrations(migration2To3)
                .build()
        }
    }

    /**
     * Selects every column of every row and binds no arguments, which is why bindTo does nothing
     * and the count is zero.
     */
    private class AllItemsQuery : SupportSQLiteQuery {
        override fun getSql(): String {
            return "SELECT * FROM view_history"
        }

        override fun bindTo(program: SupportSQLiteProgram) { }

        override fun getArgCount(): Int = 0
    }

    private object FullItemValuesUpdater {
        /**
         * Fills the four columns added by the 1 to 2 migration, taking title and publisher name
         * from ViewHistoryHelper and the domain and type from the item itself.
         */
        fun putItemValues(values: ContentValues, validItem: ValidItem<FeedItem>) {
            val helper = ViewHistoryHelper
            values.put("title", helper.getItemTitle(validItem))
            values.put("publisher_name", helper.getSourceName(validItem))
            values.put("domain_name", validItem.sourceDomain)
            values.put("item_type", validItem.type)
        }

    }

    private object PublisherNameUpdater {
        fun putPublisherName(values: ContentValues, validItem: ValidItem<FeedItem>) {
            values.put("publisher_name", ViewHistoryHelper.getSourceName(validItem))
        }
    }
}
