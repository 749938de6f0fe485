/*
 * Wires Room's database lifecycle for a schema whose only entity table is demo_snapshot. The open
 * delegate creates that table and Room's master table, then records the identity hash. On each
 * open it checks that the live table matches the expected columns before use. The invalidation
 * tracker built here watches demo_snapshot, so DAO flows rerun after writes. demoDao hands out one
 * shared DemoDao_Impl created on first use. The migration and converter hooks return empty
 * collections, so this class supplies no auto-migrations or type converters.
 */
package com.bravatro.delivery.data;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DemoDatabase_Impl extends DemoDatabase {
  // Volatile, so a DAO published by one thread is seen fully built by other threads in the
  // unlocked check inside demoDao.
  private volatile DemoDao _demoDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Sets schema version 3 and two hash strings. The first hash is the identity hash that
    // createAllTables stores, which lets Room compare it with the value held in an existing
    // database file.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(3, "48ed362161203862749a1fc05051bce0", "643deb3675360b8f673cc24d0f3700cb") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `demo_snapshot` (`id` INTEGER NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Id 42 is the fixed key of the single master row. OR REPLACE keeps it to one row however
        // often this runs.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '48ed362161203862749a1fc05051bce0')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `demo_snapshot`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Starts change tracking on every open, which observe flows need in order to learn about
        // writes.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        final Map<String, TableInfo.Column> _columnsDemoSnapshot = new HashMap<String, TableInfo.Column>(2);
        // Position 1 marks id as the only primary key column, and payload's 0 means it is not part
        // of the key. Both columns are declared not null.
        _columnsDemoSnapshot.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDemoSnapshot.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysDemoSnapshot = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesDemoSnapshot = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDemoSnapshot = new TableInfo("demo_snapshot", _columnsDemoSnapshot, _foreignKeysDemoSnapshot, _indicesDemoSnapshot);
        final TableInfo _existingDemoSnapshot = TableInfo.read(connection, "demo_snapshot");
        // Any difference in columns, types, nullability, keys or indices fails validation. The
        // failure message shows both the expected and the found layouts.
        if (!_infoDemoSnapshot.equals(_existingDemoSnapshot)) {
          return new RoomOpenDelegate.ValidationResult(false, "demo_snapshot(com.bravatro.delivery.data.DemoRow).\n"
                  + " Expected:\n" + _infoDemoSnapshot + "\n"
                  + " Found:\n" + _existingDemoSnapshot);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "demo_snapshot");
  }

  @Override
  public void clearAllTables() {
    // Deletes every row of demo_snapshot. The false argument states that the schema has no foreign
    // keys, matching the empty foreign key set used in validation.
    super.performClear(false, "demo_snapshot");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DemoDao.class, DemoDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public DemoDao demoDao() {
    if (_demoDao != null) {
      return _demoDao;
    } else {
      // The second null test under the lock stops two threads that both missed the first check
      // from each building a DAO, so every caller gets the same instance.
      synchronized(this) {
        if(_demoDao == null) {
          _demoDao = new DemoDao_Impl(this);
        }
        return _demoDao;
      }
    }
  }
}
