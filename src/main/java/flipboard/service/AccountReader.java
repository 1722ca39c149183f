/*
 * Wraps one table of a SQLite database for a subclass's execute step. run calls execute, which
 * uses the query, write and column helpers, and done closes the cursor left by the last query. The
 * db and table fields must be set before run. The column getters read the cursor's current row, so
 * a subclass must query and move the cursor onto a row first.
 */
package flipboard.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** A unit of work on one table of the app database, with helpers to query, write and read the current row. */
public abstract class AccountReader {

    public SQLiteDatabase db;
    public String table;
    protected Cursor cursor;

    protected abstract void execute();

    public void run() {
        execute();
    }

    public void done() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    protected void query(String sql, String... args) {
        // A new query closes the previous cursor, so only one is open at a time and earlier
        // cursors must not be read afterwards.
        if (cursor != null) {
            cursor.close();
        }
        cursor = db.rawQuery(sql, args);
    }

    protected int insert(ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 on failure. The cast to int keeps
        // only the low 32 bits of the id.
        return (int) db.insert(table, null, values);
    }

    protected boolean update(ContentValues values, String where, String[] whereArgs) {
        // Reports whether at least one row changed; zero matching rows gives false, not an error.
        return db.update(table, values, where, whereArgs) > 0;
    }

    protected boolean delete(String where, String[] whereArgs) {
        return db.delete(table, where, whereArgs) > 0;
    }

    protected int deleteWhere(String where, String[] whereArgs) {
        // Unlike delete, this returns the number of rows removed. A null where clause deletes
        // every row in the table.
        return db.delete(table, where, whereArgs);
    }

    protected boolean tableExists(String name) {
        // The name is bound as a parameter. This separate cursor is closed in finally even if
        // moveToFirst throws, and it leaves the main cursor untouched.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] {name});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    protected boolean hasColumn(String column) {
        int index = cursor.getColumnIndex(column);
        // Reads the column as a flag: true only when the column exists, is not NULL on the current
        // row, and holds a non-zero integer. For example, 1 gives true, while 0 or NULL gives
        // false.
        return index >= 0 && !cursor.isNull(index) && cursor.getInt(index) != 0;
    }

    public byte[] getBlob(String column) {
        int index = cursor.getColumnIndex(column);
        // the app writes its JSON columns as text, whose blob would end in the string's terminating NUL
        return index < 0 || cursor.isNull(index) ? null : cursor.getType(index) == Cursor.FIELD_TYPE_STRING ? cursor.getString(index).getBytes(java.nio.charset.StandardCharsets.UTF_8) : cursor.getBlob(index);
    }

    public int getInt(String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column reads as 0, the same as a stored 0, so callers cannot tell the two
        // apart.
        return index < 0 ? 0 : cursor.getInt(index);
    }

    public long getLong(String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getLong(index);
    }

    public String getString(String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }
}
