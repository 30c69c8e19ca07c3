/*
 * Declares the Room queries for three tables: logs, PlaylistData and on_off_timing. Logs are read
 * and deleted in id batches, and counted or looked up by logType. Playlist rows are inserted
 * whole, changed one column at a time by id, or cleared all at once. Timing rows are keyed by day.
 * Every method is suspend, so callers run it from a coroutine.
 */
package com.allalin.signage.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.allalin.signage.model.LogModel
import com.allalin.signage.model.PlaylistData
import com.allalin.signage.model.TimeData

@Dao
interface AppDao {
    /**
     * REPLACE overwrites a stored row that has the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLogs(model: LogModel)

    /**
     * Returns the 30 rows with the lowest ids; passing their ids to deleteLogsByIds removes
     * exactly that batch.
     */
    @Query("SELECT * FROM logs ORDER BY id LIMIT 30")
    suspend fun getTop30Logs(): List<LogModel>

    /**
     * An empty list matches no rows and deletes nothing.
     */
    @Query("DELETE FROM logs WHERE id IN (:ids)")
    suspend fun deleteLogsByIds(ids: List<Int>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlaylistData(model: PlaylistData)

    @Update
    suspend fun updatePlaylistData(model: PlaylistData)

    /**
     * Rows with a null playlistOrder sort last: orders 2, null, 1 come back as 1, 2, null.
     */
    @Query("SELECT * FROM  PlaylistData ORDER BY CASE WHEN playlistOrder IS NULL THEN 1 ELSE 0 END, playlistOrder ASC")
    suspend fun getAllPlaylistData(): List<PlaylistData>

    @Query("DELETE FROM PlaylistData WHERE id = :id")
    suspend fun deletePlaylistDataByID(id: String)

    @Query("UPDATE PlaylistData SET corrupted = :corrupted WHERE id = :id")
    suspend fun updateCorrupted(id: String, corrupted: Boolean)

    @Query("DELETE FROM PlaylistData")
    suspend fun deletePlaylistTable()

    @Query("UPDATE PlaylistData SET isPlayingFile = :currentPlayingFile WHERE id = :id")
    suspend fun updatePlayingFile(id: String, currentPlayingFile: Boolean)


    @Query("UPDATE PlaylistData SET intervalTime = :interval WHERE id = :id")
    suspend fun updateIntervel(id: String, interval: Int)


    @Query("UPDATE PlaylistData SET localURL = :filePath, filename = :filename WHERE id = :id")
    suspend fun updateImageFileToVideo(id: String, filePath: String, filename: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOnOffTimeData(timeData: TimeData)

    /**
     * Returns null when no row exists for that day.
     */
    @Query("SELECT * FROM on_off_timing WHERE day = :day")
    suspend fun getOnOffTimeDataByDay(day: Int): TimeData?


    @Query("DELETE FROM on_off_timing")
    suspend fun deleteTimeTable()


    /**
     * Returns only ids, newest first by id, at most limit of them; types not present give an empty
     * list.
     */
    @Query("SELECT id FROM logs WHERE logType IN (:types) ORDER BY id DESC LIMIT :limit")
    suspend fun getLastLogByTypes(types: List<String>, limit: Int): List<Int>

    @Query("SELECT COUNT(*) FROM logs WHERE logType IN (:types)")
    suspend fun getLogsCountByTypes(types: List<String>): Int



}
