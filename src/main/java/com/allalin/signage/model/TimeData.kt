/*
 * Room on/off timing row; day is the key, so one per day.
 */
package com.allalin.signage.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "on_off_timing")
data class TimeData(
    @PrimaryKey
    val day: Int,
    val from: String,
    val to: String
)
