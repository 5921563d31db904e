/*
 * Room DAO for the user table of FacebookUser rows, offering a reactive full-table stream plus
 * blocking single-row insert, update, lookup and clear.
 */
package com.dralero.wila.data.room

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Update
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import com.dralero.wila.data.facebook.FacebookUser
import io.reactivex.Flowable

@Dao
interface UserDao {

    companion object

    @Query("SELECT * FROM user")
    fun getAll(): Flowable<List<FacebookUser>>

    @Insert
    fun insert(vararg users: FacebookUser)

    @Update
    fun update(vararg users: FacebookUser): Int

    /**
     * Returns null when no row has that key.
     */
    @Query("SELECT * FROM user WHERE key = :key")
    fun getUser(key: String): FacebookUser?

    @Query("DELETE FROM user")
    fun deleteAll()

}
