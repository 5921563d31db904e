/*
 * Stores user records in a single SQLite table through Room and reads them back. The constructor
 * builds four reusable statement helpers over the shared RoomDatabase, and each of the three write
 * methods wraps its helper in a begin, mark-successful and end transaction. Reads go the other
 * way: they run a SELECT, look up each column's position by name and copy every column back into a
 * FacebookUser field. getUser reads one row once, while getAll returns a Flowable that runs its
 * query again whenever the table changes. The 16 column names must stay lined up across the
 * insert, update and read paths.
 */
package com.dralero.wila.data.room;

import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.dralero.wila.data.facebook.FacebookUser;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class FacebookUserDaoImpl implements UserDao {
  /**
   * Every statement and query in this class runs against this database, and the write methods use
   * its transaction calls.
   */
  private final RoomDatabase database;

  /**
   * Adds or replaces whole rows, and is reused by every call to insert.
   */
  private final EntityInsertionAdapter insertionAdapter;

  /**
   * Deletes one row by matching the id alone; it binds no other field.
   */
  private final android.arch.persistence.room.EntityDeletionOrUpdateAdapter deletionAdapter;

  /**
   * Rewrites every column of the row whose id matches, and binds the id twice.
   */
  private final android.arch.persistence.room.EntityDeletionOrUpdateAdapter updateAdapter;

  /**
   * Clears the whole table; it is a shared statement that must be acquired before each use and
   * released after it.
   */
  private final SharedSQLiteStatement deleteAllStatement;

  public FacebookUserDaoImpl(RoomDatabase database) {
    this.database = database;
    // Binds the 16 placeholders in the order of the column list in createQuery. A null string
    // field becomes SQL NULL, pictureUrl fills the picture column and lastUpdated fills
    // updateTime.
    this.insertionAdapter = new EntityInsertionAdapter<FacebookUser>(database) {

      @Override
      public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, FacebookUser value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.about == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.about);
        }
        if (value.birthday == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.birthday);
        }
        if (value.email == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.email);
        }
        if (value.firstName == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.firstName);
        }
        if (value.gender == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.gender);
        }
        if (value.lastName == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.lastName);
        }
        if (value.link == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.link);
        }
        if (value.location == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.location);
        }
        if (value.middleName == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.middleName);
        }
        if (value.name == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.name);
        }
        if (value.nameFormat == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.nameFormat);
        }
        if (value.website == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.website);
        }
        if (value.pictureUrl == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.pictureUrl);
        }
        // SQLite has no boolean type, so isFriend is stored as 1 or 0; getAll relies on this
        // because it selects rows where isFriend = 1.
        stmt.bindLong(15, value.isFriend ? 1 : 0);
        stmt.bindLong(16, value.lastUpdated);
      }

      @Override
      public String createQuery() {
        // OR REPLACE makes insert an upsert: inserting a user whose id is already stored removes
        // the old row and writes the new one, so inserting id "a" twice leaves one row rather than
        // two rows or an error.
        return "INSERT OR REPLACE INTO `facebook_user`(`id`,`about`,`birthday`,`email`,`firstName`,`gender`,`lastName`,`link`,`location`,`middleName`,`name`,`nameFormat`,`website`,`picture`,`isFriend`,`updateTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
    // Only the primary key is bound, so the other fields of the passed user have no effect on
    // which row is removed.
    this.deletionAdapter = new android.arch.persistence.room.EntityDeletionOrUpdateAdapter<FacebookUser>(database) {
      @Override
      public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, FacebookUser value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
      }

      @Override
      public String createQuery() {
        return "DELETE FROM `facebook_user` WHERE `id` = ?";
      }
    };
    this.updateAdapter = new android.arch.persistence.room.EntityDeletionOrUpdateAdapter<FacebookUser>(database) {
      @Override
      public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, FacebookUser value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.about == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.about);
        }
        if (value.birthday == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.birthday);
        }
        if (value.email == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.email);
        }
        if (value.firstName == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.firstName);
        }
        if (value.gender == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.gender);
        }
        if (value.lastName == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.lastName);
        }
        if (value.link == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.link);
        }
        if (value.location == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.location);
        }
        if (value.middleName == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.middleName);
        }
        if (value.name == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.name);
        }
        if (value.nameFormat == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.nameFormat);
        }
        if (value.website == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.website);
        }
        if (value.pictureUrl == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.pictureUrl);
        }
        stmt.bindLong(15, value.isFriend ? 1 : 0);
        stmt.bindLong(16, value.lastUpdated);
        // Placeholder 17 feeds the WHERE clause, so the row is found by the user's own id. Because
        // the same id also fills placeholder 1, an update can never change a row's key.
        if (value.id == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.id);
        }
      }

      @Override
      public String createQuery() {
        // OR ABORT stops the statement with an error on a constraint failure. Since update runs
        // inside a transaction, that error skips setTransactionSuccessful and the rows already
        // updated for earlier users in the same call are rolled back too.
        return "UPDATE OR ABORT `facebook_user` SET `id` = ?,`about` = ?,`birthday` = ?,`email` = ?,`firstName` = ?,`gender` = ?,`lastName` = ?,`link` = ?,`location` = ?,`middleName` = ?,`name` = ?,`nameFormat` = ?,`website` = ?,`picture` = ?,`isFriend` = ?,`updateTime` = ? WHERE `id` = ?";
      }
    };
    // The table name is fixed in the query, so the statement takes no arguments and can be reused
    // as it is.
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        String query = "DELETE FROM facebook_user";
        return query;
      }
    };
  }

  @Override
  public void insert(FacebookUser... users) {
    // All users go in under one transaction, so the call is all-or-nothing: if any row fails,
    // setTransactionSuccessful is skipped and endTransaction rolls back the rows already written.
    database.beginTransaction();
    try {
      insertionAdapter.insert(users);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public int update(FacebookUser... users) {
    int total = 0;
    database.beginTransaction();
    try {
      // handleMultiple returns the number of rows changed, summed over the users. A user whose id
      // matches no row adds 0, so update(a, b) with only a stored returns 1.
      total += updateAdapter.handleMultiple(users);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    return total;
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction and released in the finally block after
    // endTransaction, so it goes back to the shared pool even when the delete throws.
    final android.arch.persistence.db.SupportSQLiteStatement stmt = deleteAllStatement.acquire();
    database.beginTransaction();
    try {
      stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAllStatement.release(stmt);
    }
  }

  @Override
  public FacebookUser getUser(String key) {
    final String _sql = "SELECT * FROM facebook_user WHERE id = ?";
    // The second argument is the number of placeholders, here one for the id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null key binds SQL NULL, and id = NULL is never true in SQL, so the query then finds no
    // row and the method returns null.
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    final Cursor _cursor = database.query(_statement);
    try {
      // Columns are located by name rather than by position, so their order in the table does not
      // matter, but a missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfAbout = _cursor.getColumnIndexOrThrow("about");
      final int _cursorIndexOfBirthday = _cursor.getColumnIndexOrThrow("birthday");
      final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
      final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("firstName");
      final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
      final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("lastName");
      final int _cursorIndexOfLink = _cursor.getColumnIndexOrThrow("link");
      final int _cursorIndexOfLocation = _cursor.getColumnIndexOrThrow("location");
      final int _cursorIndexOfMiddleName = _cursor.getColumnIndexOrThrow("middleName");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfNameFormat = _cursor.getColumnIndexOrThrow("nameFormat");
      final int _cursorIndexOfWebsite = _cursor.getColumnIndexOrThrow("website");
      final int _cursorIndexOfPicture = _cursor.getColumnIndexOrThrow("picture");
      final int _cursorIndexOfIsFriend = _cursor.getColumnIndexOrThrow("isFriend");
      final int _cursorIndexOfLastUpdated = _cursor.getColumnIndexOrThrow("updateTime");
      final FacebookUser _result;
      // id is the primary key, so at most one row can match; an empty cursor gives null instead of
      // an object.
      if(_cursor.moveToFirst()) {
        _result = new FacebookUser();
        _result.id = _cursor.getString(_cursorIndexOfId);
        _result.about = _cursor.getString(_cursorIndexOfAbout);
        _result.birthday = _cursor.getString(_cursorIndexOfBirthday);
        _result.email = _cursor.getString(_cursorIndexOfEmail);
        _result.firstName = _cursor.getString(_cursorIndexOfFirstName);
        _result.gender = _cursor.getString(_cursorIndexOfGender);
        _result.lastName = _cursor.getString(_cursorIndexOfLastName);
        _result.link = _cursor.getString(_cursorIndexOfLink);
        _result.location = _cursor.getString(_cursorIndexOfLocation);
        _result.middleName = _cursor.getString(_cursorIndexOfMiddleName);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.nameFormat = _cursor.getString(_cursorIndexOfNameFormat);
        _result.website = _cursor.getString(_cursorIndexOfWebsite);
        _result.pictureUrl = _cursor.getString(_cursorIndexOfPicture);
        // Any non-zero integer reads back as true, matching the 1 or 0 that insert and update
        // write.
        _result.isFriend = _cursor.getInt(_cursorIndexOfIsFriend) != 0;
        _result.lastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even when a read throws, so neither is leaked.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Flowable<List<FacebookUser>> getAll() {
    // The statement is built once for the Flowable's whole lifetime and has no arguments, so the
    // callable below reuses the same object on every run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM facebook_user WHERE isFriend = 1", 0);
    // The table-name array tells RxRoom which table's invalidation triggers a new emission: a
    // write through insert, update or deleteAll makes the callable run again and emit a fresh
    // list.
    return RxRoom.createFlowable(database, new String[]{"facebook_user"}, new Callable<List<FacebookUser>>() {
      @Override
      public List<FacebookUser> call() throws Exception {
        final Cursor _cursor = database.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfAbout = _cursor.getColumnIndexOrThrow("about");
          final int _cursorIndexOfBirthday = _cursor.getColumnIndexOrThrow("birthday");
          final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
          final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("firstName");
          final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
          final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("lastName");
          final int _cursorIndexOfLink = _cursor.getColumnIndexOrThrow("link");
          final int _cursorIndexOfLocation = _cursor.getColumnIndexOrThrow("location");
          final int _cursorIndexOfMiddleName = _cursor.getColumnIndexOrThrow("middleName");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfNameFormat = _cursor.getColumnIndexOrThrow("nameFormat");
          final int _cursorIndexOfWebsite = _cursor.getColumnIndexOrThrow("website");
          final int _cursorIndexOfPicture = _cursor.getColumnIndexOrThrow("picture");
          final int _cursorIndexOfIsFriend = _cursor.getColumnIndexOrThrow("isFriend");
          final int _cursorIndexOfLastUpdated = _cursor.getColumnIndexOrThrow("updateTime");
          // The list is sized to the row count up front; when no row has isFriend = 1 the result
          // is an empty list, not null.
          final List<FacebookUser> _result = new ArrayList<FacebookUser>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final FacebookUser _item;
            _item = new FacebookUser();
            _item.id = _cursor.getString(_cursorIndexOfId);
            _item.about = _cursor.getString(_cursorIndexOfAbout);
            _item.birthday = _cursor.getString(_cursorIndexOfBirthday);
            _item.email = _cursor.getString(_cursorIndexOfEmail);
            _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
            _item.gender = _cursor.getString(_cursorIndexOfGender);
            _item.lastName = _cursor.getString(_cursorIndexOfLastName);
            _item.link = _cursor.getString(_cursorIndexOfLink);
            _item.location = _cursor.getString(_cursorIndexOfLocation);
            _item.middleName = _cursor.getString(_cursorIndexOfMiddleName);
            _item.name = _cursor.getString(_cursorIndexOfName);
            _item.nameFormat = _cursor.getString(_cursorIndexOfNameFormat);
            _item.website = _cursor.getString(_cursorIndexOfWebsite);
            _item.pictureUrl = _cursor.getString(_cursorIndexOfPicture);
            final boolean _tmpIsFriend;
            _tmpIsFriend = _cursor.getInt(_cursorIndexOfIsFriend) != 0;
            _item.isFriend = _tmpIsFriend;
            _item.lastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here, because the statement outlives each run of the
          // callable.
          _cursor.close();
        }
      }

      // The shared query is released only when this callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
