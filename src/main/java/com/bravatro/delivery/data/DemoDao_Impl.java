/*
 * Implements DemoDao with Room for the demo_snapshot table, whose rows hold an integer id and a
 * text payload. The constructor builds one insert adapter, and write reuses it. observe and read
 * run the same query for the row with id 1 and map it the same way. observe emits again whenever
 * demo_snapshot changes, while read returns a single result. All three work through the
 * RoomDatabase passed in, which owns the connections and the change tracking.
 */
package com.bravatro.delivery.data;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DemoDao_Impl implements DemoDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<DemoRow> __insertAdapterOfDemoRow;

  public DemoDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // Built once and reused by every write. Because of INSERT OR REPLACE, writing DemoRow(1, "a")
    // and then DemoRow(1, "b") leaves one row whose payload is "b".
    this.__insertAdapterOfDemoRow = new EntityInsertAdapter<DemoRow>() {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `demo_snapshot` (`id`,`payload`) VALUES (?,?)";
      }

      @Override
      protected void bind(final SQLiteStatement statement, final DemoRow entity) {
        // Parameter indices start at 1 and follow the column order in the INSERT text, so id is
        // bound first and payload second.
        statement.bindLong(1, entity.getId());
        if (entity.getPayload() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getPayload());
        }
      }
    };
  }

  @Override
  public Object write(final DemoRow row, final Continuation<? super Unit> $completion) {
    if (row == null) throw new NullPointerException();
    // Runs the insert on a writable connection inside a transaction and suspends the caller until
    // it finishes.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfDemoRow.insert(_connection, row);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Flow<DemoRow> observe() {
    final String _sql = "SELECT * FROM demo_snapshot WHERE id = 1";
    // Listing demo_snapshot makes the flow rerun this query each time that table is invalidated,
    // so each write leads to a fresh emission.
    return FlowUtil.createFlow(__db, false, new String[] {"demo_snapshot"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final DemoRow _result;
        // When no row matches, as on an empty table, the result is null instead of an exception.
        if (_stmt.step()) {
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          _result = new DemoRow(_tmpId,_tmpPayload);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public Object read(final Continuation<? super DemoRow> $completion) {
    final String _sql = "SELECT * FROM demo_snapshot WHERE id = 1";
    // Uses a read-only connection without a transaction, since only one SELECT runs.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final DemoRow _result;
        if (_stmt.step()) {
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          _result = new DemoRow(_tmpId,_tmpPayload);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
