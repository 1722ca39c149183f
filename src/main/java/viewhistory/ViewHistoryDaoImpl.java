/*
 * Implements the history DAO directly on Room's runtime. Writes go through an insertion adapter
 * inside a transaction. Each suspending read picks one of two SQL strings, binds its arguments and
 * hands the statement to query, which runs read on Room's coroutine executor. read turns each
 * cursor row into a ViewHistoryItem, decoding valid_item with the same JSON converter that encoded
 * it, and both reads return rows in descending time_viewed order.
 */
package viewhistory;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.coroutines.Continuation;

import app.viewhistory.ValidItemJsonConverter;
import app.viewhistory.ViewHistoryItem;

/** Room-style implementation of {@link ViewHistoryDao} over the {@code view_history} table. */
public final class ViewHistoryDaoImpl implements ViewHistoryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ViewHistoryItem> __insertionAdapterOfViewHistoryItem;

  private final ValidItemJsonConverter __validItemJsonConverter = new ValidItemJsonConverter();

  public ViewHistoryDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfViewHistoryItem = new EntityInsertionAdapter<ViewHistoryItem>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row that clashes on a unique key replace the old one instead of
        // failing.
        return "INSERT OR REPLACE INTO `view_history` (`id`,`time_viewed`,`valid_item`,`title`,`publisher_name`,`domain_name`,`item_type`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ViewHistoryItem value) {
        // Indices 1 to 7 follow the column order of the INSERT above.
        stmt.bindString(1, value.getId());
        stmt.bindLong(2, value.getTimeViewed());
        stmt.bindString(3, __validItemJsonConverter.toJson(value.getValidItem()));
        bindNullable(stmt, 4, value.getTitle());
        bindNullable(stmt, 5, value.getPublisherName());
        bindNullable(stmt, 6, value.getDomainName());
        stmt.bindString(7, value.getItemType());
      }
    };
  }

  /**
   * bindString takes no null, so null values bind SQL NULL instead.
   */
  private static void bindNullable(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public void insert(final ViewHistoryItem item) {
    // Throws when called from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfViewHistoryItem.insert(item);
      // Reached only if the insert did not throw; otherwise endTransaction rolls the write back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Object getItems(final long key, final boolean prepend, final int limit,
      final Continuation<? super List<ViewHistoryItem>> continuation) {
    // Both keep rows strictly past key, so the row at key is left out, and sort newest first. E.g.
    // times 10 to 50, key 30, limit 1: prepend gives 50, the newest after key, not 40; otherwise
    // the result is 20.
    final String _sql = prepend
        ? "SELECT * FROM view_history WHERE time_viewed > ? ORDER BY time_viewed DESC LIMIT ?"
        : "SELECT * FROM view_history WHERE time_viewed < ? ORDER BY time_viewed DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, key);
    _statement.bindLong(2, limit);
    return query(_statement, continuation);
  }

  @Override
  public Object searchItems(final long key, final boolean prepend, final String query, final int limit,
      final Continuation<? super List<ViewHistoryItem>> continuation) {
    // The term is wrapped in % for a substring match. SQLite's LIKE ignores ASCII case, and a % or
    // _ inside query acts as a wildcard. A NULL column matches nothing.
    final String _sql = prepend
        ? "SELECT * FROM view_history WHERE time_viewed > ? AND (title LIKE '%' || ? || '%' OR publisher_name LIKE '%' || ? || '%' OR domain_name LIKE '%' || ? || '%') ORDER BY time_viewed DESC LIMIT ?"
        : "SELECT * FROM view_history WHERE time_viewed < ? AND (title LIKE '%' || ? || '%' OR publisher_name LIKE '%' || ? || '%' OR domain_name LIKE '%' || ? || '%') ORDER BY time_viewed DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    // Bind order follows the placeholders: key, the term three times, then limit.
    _statement.bindLong(1, key);
    _statement.bindString(2, query);
    _statement.bindString(3, query);
    _statement.bindString(4, query);
    _statement.bindLong(5, limit);
    return query(_statement, continuation);
  }

  /** Runs the query off the main thread, as Room does for a suspending query. */
  private Object query(final RoomSQLiteQuery _statement, final Continuation<? super List<ViewHistoryItem>> continuation) {
    // The signal lets a cancelled coroutine cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false runs the read without wrapping it in a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, () -> read(_statement, _cancellationSignal), continuation);
  }

  private List<ViewHistoryItem> read(final RoomSQLiteQuery _statement, final CancellationSignal _cancellationSignal) {
    final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
    try {
      // Columns are looked up by name once, before the loop; a missing one throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTimeViewed = CursorUtil.getColumnIndexOrThrow(_cursor, "time_viewed");
      final int _cursorIndexOfValidItem = CursorUtil.getColumnIndexOrThrow(_cursor, "valid_item");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfPublisherName = CursorUtil.getColumnIndexOrThrow(_cursor, "publisher_name");
      final int _cursorIndexOfDomainName = CursorUtil.getColumnIndexOrThrow(_cursor, "domain_name");
      final int _cursorIndexOfItemType = CursorUtil.getColumnIndexOrThrow(_cursor, "item_type");
      // Sized from the row count, so the list need not grow.
      final List<ViewHistoryItem> _result = new ArrayList<ViewHistoryItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // Nullable text columns are checked with isNull so they come back as null; the other
        // columns are read directly.
        _result.add(new ViewHistoryItem(
            _cursor.getString(_cursorIndexOfId),
            _cursor.getLong(_cursorIndexOfTimeViewed),
            __validItemJsonConverter.fromJson(_cursor.getString(_cursorIndexOfValidItem)),
            _cursor.isNull(_cursorIndexOfTitle) ? null : _cursor.getString(_cursorIndexOfTitle),
            _cursor.isNull(_cursorIndexOfPublisherName) ? null : _cursor.getString(_cursorIndexOfPublisherName),
            _cursor.isNull(_cursorIndexOfDomainName) ? null : _cursor.getString(_cursorIndexOfDomainName),
            _cursor.getString(_cursorIndexOfItemType)));
      }
      return _result;
    } finally {
      // Runs even when a row fails to decode. The statement goes back to Room's pool after the
      // cursor is closed and must not be used again.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Room reads this list; it is empty here.
   */
  public static List<Class<?>> getDependencies() {
    return Collections.emptyList();
  }
}
