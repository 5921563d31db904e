/*
 * Builds and opens the SQLite database behind the user DAO. createOpenHelper supplies a delegate
 * that creates the table on first open, checks its shape after a migration and hooks up change
 * tracking on each open. The invalidation tracker watches the one user table, and that is what
 * lets a DAO Flowable query again after writes. clearAllTables empties the table off the main
 * thread, and userDao lazily creates one DAO bound to this database.
 */
package com.dralero.wila.data.room;

import java.util.HashMap;
import java.util.HashSet;

public class UserDatabase_Impl extends UserDatabase {
  /**
   * volatile so that a thread which reads a non-null value in userDao also sees every write made
   * by the DAO's constructor.
   */
  private volatile UserDao facebookUserDao;

  @Override
  protected android.arch.persistence.db.SupportSQLiteOpenHelper createOpenHelper(android.arch.persistence.room.DatabaseConfiguration configuration) {
    // 2 is the schema version given to the delegate. The first string after the delegate must
    // match the one written into room_master_table below, because Room compares the stored
    // identity with the expected one when it opens the database.
    final android.arch.persistence.room.RoomOpenHelper openHelper = new android.arch.persistence.room.RoomOpenHelper(configuration, new android.arch.persistence.room.RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // id is the primary key and must not be null, and isFriend and updateTime are NOT NULL
        // integers; the other text columns allow NULL, which is why the DAO binds NULL for missing
        // strings.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `facebook_user` (`id` TEXT NOT NULL, `about` TEXT, `birthday` TEXT, `email` TEXT, `firstName` TEXT, `gender` TEXT, `lastName` TEXT, `link` TEXT, `location` TEXT, `middleName` TEXT, `name` TEXT, `nameFormat` TEXT, `website` TEXT, `picture` TEXT, `isFriend` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity so that a later open can tell whether the stored schema
        // matches this code.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"0a41d3b0e72fddf42f3873fc0ff19a2f\")");
      }

      @Override
      public void dropAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `facebook_user`");
      }

      @Override
      protected void onCreate(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // mDatabase is set before the tracker is initialised and before user callbacks run, so
        // both of them see an open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // Each Column gives the name, SQL type, not-null flag and primary-key position, where 1
        // marks id as the first key column and 0 means the column is not part of the key.
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsFacebookUser = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(16);
        _columnsFacebookUser.put("id", new android.arch.persistence.room.util.TableInfo.Column("id", "TEXT", true, 1));
        _columnsFacebookUser.put("about", new android.arch.persistence.room.util.TableInfo.Column("about", "TEXT", false, 0));
        _columnsFacebookUser.put("birthday", new android.arch.persistence.room.util.TableInfo.Column("birthday", "TEXT", false, 0));
        _columnsFacebookUser.put("email", new android.arch.persistence.room.util.TableInfo.Column("email", "TEXT", false, 0));
        _columnsFacebookUser.put("firstName", new android.arch.persistence.room.util.TableInfo.Column("firstName", "TEXT", false, 0));
        _columnsFacebookUser.put("gender", new android.arch.persistence.room.util.TableInfo.Column("gender", "TEXT", false, 0));
        _columnsFacebookUser.put("lastName", new android.arch.persistence.room.util.TableInfo.Column("lastName", "TEXT", false, 0));
        _columnsFacebookUser.put("link", new android.arch.persistence.room.util.TableInfo.Column("link", "TEXT", false, 0));
        _columnsFacebookUser.put("location", new android.arch.persistence.room.util.TableInfo.Column("location", "TEXT", false, 0));
        _columnsFacebookUser.put("middleName", new android.arch.persistence.room.util.TableInfo.Column("middleName", "TEXT", false, 0));
        _columnsFacebookUser.put("name", new android.arch.persistence.room.util.TableInfo.Column("name", "TEXT", false, 0));
        _columnsFacebookUser.put("nameFormat", new android.arch.persistence.room.util.TableInfo.Column("nameFormat", "TEXT", false, 0));
        _columnsFacebookUser.put("website", new android.arch.persistence.room.util.TableInfo.Column("website", "TEXT", false, 0));
        _columnsFacebookUser.put("picture", new android.arch.persistence.room.util.TableInfo.Column("picture", "TEXT", false, 0));
        _columnsFacebookUser.put("isFriend", new android.arch.persistence.room.util.TableInfo.Column("isFriend", "INTEGER", true, 0));
        _columnsFacebookUser.put("updateTime", new android.arch.persistence.room.util.TableInfo.Column("updateTime", "INTEGER", true, 0));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysFacebookUser = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesFacebookUser = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
        final android.arch.persistence.room.util.TableInfo _infoFacebookUser = new android.arch.persistence.room.util.TableInfo("facebook_user", _columnsFacebookUser, _foreignKeysFacebookUser, _indicesFacebookUser);
        final android.arch.persistence.room.util.TableInfo _existingFacebookUser = android.arch.persistence.room.util.TableInfo.read(_db, "facebook_user");
        // Any difference in columns, types, nullability, keys or indices from what the table
        // actually has after a migration stops the open, and the message shows both descriptions.
        if (! _infoFacebookUser.equals(_existingFacebookUser)) {
          throw new IllegalStateException("Migration didn't properly handle facebook_user(com.dralero.wila.data.users.facebook.FacebookUser).\n"
                  + " Expected:\n" + _infoFacebookUser + "\n"
                  + " Found:\n" + _existingFacebookUser);
        }
      }
    }, "0a41d3b0e72fddf42f3873fc0ff19a2f", "6a428382614569b28ef2fa39edad9f00");
    final android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(openHelper)
            .build();
    final android.arch.persistence.db.SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected android.arch.persistence.room.InvalidationTracker createInvalidationTracker() {
    // Only this table is tracked, and writes to it invalidate observers such as the Flowable from
    // getAll.
    return new android.arch.persistence.room.InvalidationTracker(this, "facebook_user");
  }

  @Override
  public void clearAllTables() {
    // Fails at once when called on the main thread, because the delete, checkpoint and VACUUM
    // below all block.
    super.assertNotMainThread();
    final android.arch.persistence.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `facebook_user`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the delete commits, the checkpoint copies the WAL back into the main file and VACUUM
      // then shrinks the file. VACUUM is skipped while an outer transaction is still open, because
      // SQLite will not run it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public UserDao userDao() {
    // Double-checked locking: the unsynchronised read covers the common case, and the second check
    // inside the lock stops two threads from each building a DAO.
    if (facebookUserDao != null) {
      return facebookUserDao;
    } else {
      synchronized(this) {
        if(facebookUserDao == null) {
          facebookUserDao = new FacebookUserDaoImpl(this);
        }
        return facebookUserDao;
      }
    }
  }
}
