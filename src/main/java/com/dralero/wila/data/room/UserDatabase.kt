/*
 * Room database holding only the FacebookUser table at schema version 1, with its rows reached
 * through UserDao.
 */
package com.dralero.wila.data.room

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase
import com.dralero.wila.data.facebook.FacebookUser

@Database(entities = arrayOf(FacebookUser::class), version = 1)
abstract class UserDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
}
