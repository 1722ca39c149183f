package flipboard.service

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Opens the app's SQLite database, creating the table described by [tableSpec] ("name(columns...)").
 */
class MagazineDatabaseHelper(version: Int, private val tableSpec: String, context: Context) :
    SQLiteOpenHelper(context, "flipboard.db", null, version) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS $tableSpec")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS " + tableSpec.substringBefore('('))
        onCreate(db)
    }
}
