package flipboard.service

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Opens the app's SQLite database, creating the table described by [tableSpec] ("name(columns...)"), and the
 * accounts, sections and userstate tables that [User2] keeps its accounts, sections and state in (the columns its
 * queries name; a write to a missing table failed).
 */
class MagazineDatabaseHelper(version: Int, private val tableSpec: String, context: Context) :
    SQLiteOpenHelper(context, "flipboard.db", null, version) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS $tableSpec")
        db.execSQL("CREATE TABLE IF NOT EXISTS accounts(id INTEGER PRIMARY KEY, uid TEXT, descriptor BLOB, service TEXT, serviceId TEXT, name TEXT, screenName TEXT, email TEXT, image TEXT, profile TEXT, metaData TEXT)")
        db.execSQL("CREATE TABLE IF NOT EXISTS sections(id INTEGER PRIMARY KEY, uid TEXT, descriptor BLOB, pos INTEGER, sectionId TEXT, title TEXT, service TEXT, image TEXT, tocItem BLOB, remoteId TEXT, private INTEGER, unreadRemoteId TEXT, metaData BLOB, items BLOB)")
        db.execSQL("CREATE TABLE IF NOT EXISTS userstate(id INTEGER PRIMARY KEY, uid TEXT, state BLOB, syncNeeded INTEGER, lastRefresh INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS " + tableSpec.substringBefore('('))
        onCreate(db)
    }
}
