/*
 * Wraps one Room database behind a process-wide singleton that keeps playlist rows, their
 * downloaded files and log entries in step. init must run before getInstance, and it stores both
 * the instance and the AppDatabase in the companion object. handlePlaylistData reconciles a server
 * playlist with local rows and files and returns the rows that still need downloading. insertLogs
 * stores a log entry and then drains a batch of stored logs by printing and deleting it. Most
 * methods catch their own exceptions; those that return IResult pass errors through getError,
 * which also calls the onError callback.
 */
package com.allalin.signage.database

import android.content.Context
import android.os.Environment
import android.util.Log
import com.allalin.signage.managers.Constants
import com.allalin.signage.model.IResult
import com.allalin.signage.model.LogModel
import com.allalin.signage.model.PlaylistData
import com.allalin.signage.model.VideoItemModel
import com.google.gson.Gson
import java.io.File

/**
 * onError receives every message built by getError and the error text from cleanExternalFilesDir.
 */
class RoomManager private constructor(private val onError:(String)->Unit){

    // Use lateinit so we can fail fast if methods are called before init
    companion object {
        private var shared: RoomManager? = null
        private lateinit var mDBRoom: AppDatabase

        fun getInstance(): RoomManager {
            if (shared == null) {
                // Thrown both before the first init and after clear until init runs again.
                throw IllegalArgumentException("RoomManager Used before Initialized")
            }
            return shared as RoomManager
        }

        /**
         * A second call keeps the first onError and database and only logs a warning.
         */
        fun init(context: Context, onError:(String)->Unit   ) {
            if (shared == null) {
                shared = RoomManager(onError)
                mDBRoom = AppDatabase.getDatabase(context)
            } else {
                Log.w("RoomManager", "Already initialized, skipping re-init.")
            }
        }

        /**
         * Only the instance is dropped; mDBRoom keeps the old database until the next init
         * reassigns it.
         */
        fun clear() {
            shared = null
        }
    }

    /**
     * Insertion comes first so the new entry can be part of the batch that syncAndDelete prints
     * and deletes; failures are printed and never reach onError.
     */
    suspend fun insertLogs(logModel : LogModel){
        try {
            mDBRoom.appDao().insertLogs(logModel)
           syncAndDelete()
            clean()
        } catch (e: Exception) {
            println(e.message)
        }
    }

    /**
     * Files go before the table is cleared, because their paths are read from the rows; if the
     * read yields no list, no file is deleted but the table is still cleared, and any exception is
     * dropped.
     */
    suspend fun deletePlaylistItem(){
        try {
            val list = getAllPlaylistData().data ?: emptyList()
            list.forEach {
                val fileToDelete = File(it.slideFilePath)
                if (fileToDelete.exists()) {
                    fileToDelete.delete()
                }
            }

            deletePlaylistTable()

        } catch (e: Exception) {
        }
    }

    /**
     * Example: local rows 1 (url u1), 2 (url u2) and 3; server rows 1 (u1), 2 (u2b) and 4.
     * localIdSet is {1}, so rows 2 and 3 are deleted, 2 and 4 are inserted with new paths, 1 is
     * updated in place, and the result holds every row whose file is missing or marked corrupted.
     */
    suspend fun handlePlaylistData(
        serverList: List<PlaylistData>,
        context: Context
    ): IResult<List<PlaylistData>> {
        return try {
            // 1️⃣ Delete corrupted files + DB rows
            val allLocal = mDBRoom.appDao().getAllPlaylistData()

            allLocal.filter { it.corrupted }.forEach { corruptedData ->
                val file = File(corruptedData.slideFilePath)
                if (file.exists()) file.delete()
                mDBRoom.appDao().deletePlaylistDataByID(corruptedData.id)
            }

            // 2️⃣ Fetch updated local data (after corrupted deletion)
            val localData = mDBRoom.appDao().getAllPlaylistData()

            // The id sets are built after corrupted rows are deleted, so a corrupted item still on
            // the server lands in the insert step and gets a fresh path. A row whose content URL
            // changed on the server is left out of localIdSet, so it is deleted and inserted anew.
            val localIdSet = localData.filter { local ->
                serverList.any { it.id == local.id && it.slideContentUrl == local.slideContentUrl }
            }.map { it.id }.toSet()
            val serverIdSet = serverList.map { it.id }.toSet()

            // 3️⃣ Delete local entries not present in server data, with their files
            val toDeleteLocal = localData.filter { it.id !in serverIdSet || it.id !in localIdSet }
            toDeleteLocal.forEach { data ->
                File(data.slideFilePath).delete()
                mDBRoom.appDao().deletePlaylistDataByID(data.id)
            }

            // 4️⃣ Insert new items
            serverList.filter { it.id !in localIdSet }.forEach { data ->
                val fileName = data.slideContentUrl.split("/").lastOrNull() ?: ""
                val filePath = "${context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}/$fileName"
                // The server objects themselves are changed, so the caller's list also carries the
                // new filename and path.
                data.filename = fileName
                data.slideFilePath = filePath
                mDBRoom.appDao().insertPlaylistData(data)
            }

            // 5️⃣ Update existing items (keep local paths + content type)
            val toUpdate = serverList.filter { it.id in localIdSet }
            toUpdate.forEach { newData ->
                val existing = localData.firstOrNull { it.id == newData.id } ?: return@forEach
                // Keeping the stored path lets a file that is already downloaded be reused instead
                // of fetched again.
                newData.slideFilePath = existing.slideFilePath
                newData.filename = existing.filename
                newData.contentType = existing.contentType// preserve local content type
                mDBRoom.appDao().updatePlaylistData(newData)
            }

            // 6️⃣ Get updated data from DB
            val updatedData = mDBRoom.appDao().getAllPlaylistData()

            // 7️⃣ Filter for downloading (exclude healthy existing files)
            val filesToDownload = updatedData.filter { data ->
                val hasFile = File(data.slideFilePath).exists()
                // Equal to corrupted || no file on disk: a healthy row whose file exists is
                // skipped, and a new row with no file yet is kept.
                !(!data.corrupted && hasFile)
            }

            IResult.Data(filesToDownload)

        } catch (e: Exception) {
            IResult.Error(getError(e.toString()))
        }
    }

    /**
     * Deletes every plain file in the Downloads directory whose name matches no row's filename;
     * subdirectories are left alone and a missing directory ends the method early.
     */
    private suspend fun cleanExternalFilesDir(context: Context) {
        try {
            val downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            if (downloadsDir == null || !downloadsDir.exists() || !downloadsDir.isDirectory) return

            val allDbData = mDBRoom.appDao().getAllPlaylistData()
            val validFilenames = allDbData.mapNotNull { it.filename }.toSet()

            downloadsDir.listFiles()?.forEach { file ->
                // Skip directories
                if (file.isFile) {
                    // Check if this file's name (filename only, no extension checks) is NOT in DB
                    if (file.name !in validFilenames) {
                        Log.d("RoomManager", "Deleting file not in database: ${file.name}")
                        file.delete()
                    }
                }
            }

        } catch (e: Exception) {
            Log.e("RoomManager", "Error cleaning ExternalFilesDir: ${e.message}")
            onError(e.message ?: "Error cleaning ExternalFilesDir")
        }
    }

    /**
     * Writes only the corrupted flag of the row with model.id; the other fields are used for
     * logging.
     */
    suspend fun updateCorrupted(model : PlaylistData){
        try {
            mDBRoom.appDao().updateCorrupted(model.id,model.corrupted)
            Log.d("Corrupted status: ","model.corrupted: ${model.corrupted} slideFilePath: ${model.slideFilePath} contentType ${model.contentType}")

        } catch (e: Exception) {
            println(e.message)
        }
    }

    /**
     * Writes the model's path and filename to its row, using "dummy.mp4" as the name when filename
     * is null.
     */
    suspend fun updateImageTypeToVideo(model : PlaylistData){
        try {
            val fileName = model.filename ?: "dummy.mp4"
            mDBRoom.appDao().updateImageFileToVideo(model.id,model.slideFilePath,fileName)
            Log.d("Corrupted status: ","model.id: ${model.id} slideFilePath: ${model.slideFilePath} filename ${model.filename}")
        } catch (e: Exception) {
            println(e.message)
        }
    }

    /**
     * Points the playlist's row whose stored file has the same base name (extension and the
     * "_new" of a downscaled copy set aside) at the new file; an image's new file is its .mp4.
     */
    suspend fun updateItemNewPath(model: VideoItemModel, context: Context) {
        try {
            val newPath = if (model.contentType == Constants.IMAGE_TYPE) {
                // For example, "/dl/poster.jpg" becomes "/dl/poster.mp4"; a path with no dot is
                // left as it is.
                model.slideFilePath.replaceAfterLast(".", "mp4")
            } else {
                model.slideFilePath
            }
            // For example, "poster_new.mp4" gives "poster", which matches a stored "poster.jpg".
            val baseName = File(newPath).nameWithoutExtension.removeSuffix("_new")
            // Only rows of the model's playlist are searched; the first match wins, and with no
            // match nothing is changed.
            val row = mDBRoom.appDao().getAllPlaylistData().firstOrNull {
                it.playListID == model.playlistID && File(it.slideFilePath).nameWithoutExtension == baseName
            } ?: return
            mDBRoom.appDao().updateImageFileToVideo(row.id, newPath, File(newPath).name)
        } catch (e: Exception) {
            println(e.message)
        }
    }

    /**
     * Writes only currentPlayingFile for model.id.
     */
    suspend fun updateCurrentPlayingFile(model : PlaylistData){
        try {
            mDBRoom.appDao().updatePlayingFile(model.id,model.currentPlayingFile)
            Log.d("updateCurrentPlayingFile: ","model.CurrentPlaying: ${model.currentPlayingFile} slideFilePath: ${model.slideFilePath} contentType ${model.contentType}")
        } catch (e: Exception) {
            println(e.message)
        }
    }

    /**
     * Writes only interval for model.id.
     */
    suspend fun updateIntervel(model : PlaylistData){
        try {
            mDBRoom.appDao().updateIntervel(model.id,model.interval)
            Log.d("updateIntervel: ","model.interval: ${model.interval} slideFilePath: ${model.slideFilePath} contentType ${model.contentType}")
        } catch (e: Exception) {
            println(e.message)
        }
    }


    suspend fun deletePlaylistTable(){
        try {
            mDBRoom.appDao().deletePlaylistTable()
        } catch (e: Exception) {
            println(e.message)
        }
    }

    suspend fun deleteTimeTable(){
        try {
            mDBRoom.appDao().deleteTimeTable()
        } catch (e: Exception) {
            println(e.message)
        }
    }

    /**
     * Rows come back ordered by orderIndex, and rows with equal orderIndex by lower id first; both
     * the raw and the sorted list are printed to standard output.
     */
    suspend fun getAllPlaylistData(): IResult<List<PlaylistData>> {
        return try {
            val originalList = mDBRoom.appDao().getAllPlaylistData()

            // Print original list
            println("Original List")
            originalList.forEach { println(it) }

            // Sort by orderIndex, fallback to id if needed
            val sortedList = originalList.sortedWith(
                compareBy<PlaylistData> { it.orderIndex }
                    .thenBy { it.id }
            )

            // Print sorted list
            println("Sorted List")
            sortedList.forEach { println(it) }

            IResult.Data(sortedList)
        } catch (e: Exception) {
            IResult.Error(getError(e.toString()))
        }
    }




    /**
     * Set by syncAndDelete while it works, so a call made during that time returns at once.
     */
    private var isSyncing = false
    /**
     * Reads the count of DEBUG logs and of INFO, WARNING and ERROR logs, but only prints the DEBUG
     * count.
     */
    private suspend fun clean() {
        try {
            val debugLogsCount = mDBRoom.appDao().getLogsCountByTypes(listOf("DEBUG"))
            println("Ossss debugLogsCount $debugLogsCount")
            val otherLogsCount =
                mDBRoom.appDao().getLogsCountByTypes(listOf("INFO", "WARNING", "ERROR"))
        } catch (e: Exception) {
            println(e.message)
        }
    }


    private suspend fun deleteLogsByIds(list:List<LogModel>):IResult<Any>{
        try {
            // A row with a null localID throws here; the catch turns that into an Error and
            // reports it through getError.
            val localIDs = list.map { it.localID!! }
            mDBRoom.appDao().deleteLogsByIds(localIDs)
        }catch (ex:Exception){
            return IResult.Error(getError(ex.toString()))
        }

        return  IResult.Data()
    }

    /**
     * Read failures come back as an Error rather than being thrown.
     */
    private suspend fun getTop30Logs():IResult<List<LogModel>>{

        return try {
            val res =  mDBRoom.appDao().getTop30Logs()
            IResult.Data(res)
        }catch (ex:Exception){
            IResult.Error(getError(ex.toString()))
        }


    }

    /**
     * Takes one batch from getTop30Logs, prints it as JSON and deletes exactly those rows, so
     * repeated calls work through the stored logs batch by batch.
     */
    private suspend fun syncAndDelete() {
        // isSyncing is a plain field with no lock, so this guard only holds while calls run on one
        // coroutine at a time.
        if (isSyncing) return
        isSyncing = true

        val res = getTop30Logs().data

        if (res != null && res.isNotEmpty()) {
            val logsListString = "Logs List ${Gson().toJson(res)}"
            println(logsListString)
            // Its result is not checked; a failed delete has already been reported through onError
            // by getError.
            deleteLogsByIds(res)
            // Both branches clear the flag, including when the read failed and res is null.
            isSyncing = false
        }else{
            isSyncing = false
        }
    }

    /**
     * Every error string passes through here, so onError and the error log both see it; null
     * becomes "Something went wrong".
     */
    private fun getError(error:String?):String{
        val res = error ?: "Something went wrong"
        onError(res)
        Log.e("Room Error",res)
        return res
    }


}
