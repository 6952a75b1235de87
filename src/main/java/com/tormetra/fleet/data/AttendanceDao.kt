/*
 * Defines Room queries over the attendance table: inserts, reads ordered by clockedAt, the
 * unsynced queue, per-id sync flagging and deletes.
 */
package com.tormetra.fleet.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.tormetra.fleet.model.AttendanceRecord

@Dao
interface AttendanceDao {
    @Insert suspend fun insertAll(records: List<AttendanceRecord>)
    @Insert suspend fun insert(record: AttendanceRecord)
    @Query("SELECT * FROM attendance ORDER BY clockedAt DESC")
    suspend fun getAll(): List<AttendanceRecord>
    /**
     * Ascending id is the order sync() walks pending rows in.
     */
    @Query("SELECT * FROM attendance WHERE isSynced = 0 ORDER BY id ASC")
    suspend fun getUnsynced(): List<AttendanceRecord>
    @Query("UPDATE attendance SET isSynced = 1 WHERE id = :id")
    suspend fun markSynced(id: Int)
    @Query("DELETE FROM attendance WHERE id = :id")
    suspend fun delete(id: Int)
    /**
     * BETWEEN includes both bounds, so a record clocked exactly at end is returned.
     */
    @Query("SELECT * FROM attendance WHERE clockedAt BETWEEN :start AND :end ORDER BY clockedAt ASC")
    suspend fun getRange(start: Long, end: Long): List<AttendanceRecord>
    /**
     * Strictly after since, earliest first, at most one row; null when nothing matches.
     */
    @Query("SELECT * FROM attendance WHERE clockedAt > :since ORDER BY clockedAt ASC LIMIT 1")
    suspend fun getLastSince(since: Long): AttendanceRecord?
    @Query("DELETE FROM attendance")
    suspend fun clear()
}
