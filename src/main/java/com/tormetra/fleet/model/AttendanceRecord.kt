/*
 * Room entity for the attendance table; an id of 0 lets Room assign the key on insert.
 */
package com.tormetra.fleet.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "attendance")
data class AttendanceRecord(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val type: String,
    @ColumnInfo(name = "clockedAt")
    val time: Long,
    val lat: Double?,
    val lng: Double?,
    val photoPath: String? = null,
    @ColumnInfo(name = "isSynced")
    val synced: Boolean = false
)
