/*
 * Decides whether a playlist item may be shown now by checking its date range, daily time window
 * and weekday list against the device clock. It also reads video durations and checks images for
 * corruption. Schedule strings go through toDate, which accepts a full timestamp or a bare
 * HH:mm:ss that it places on today's date. Results are written back onto the PlaylistData item
 * (allowToShow, interval, corrupted, message), and interval and corruption changes are also passed
 * to RoomManager on GlobalScope coroutines. Most methods catch exceptions and return a fallback
 * such as false or null instead of throwing.
 */
package com.allalin.signage.managers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.Log

import com.allalin.signage.database.RoomManager
import com.allalin.signage.model.PlaylistData
import com.allalin.signage.serivces.SyncingService.Companion.addErrorLog
import com.allalin.signage.serivces.SyncingService.Companion.addExceptionLog

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The context is used only as the argument to addExceptionLog and addErrorLog.
 */
class DateManager(val context: Context) {
    val TAG: String = "DateUtils"
    val DATE_PATTERN = "yyyy-MM-dd'T'"
    val FULL_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss"

    private fun isInTimeFormat(value: String): Boolean {
        return try {
            // Needs exactly two digits per part, so "08:30:00" matches but "8:30:00" or "08:30" go
            // to full-timestamp parsing instead.
            val regex = """^\d{2}:\d{2}:\d{2}$""".toRegex()
            regex.matches(value)
        } catch (ex: Exception) {
            addExceptionLog(context, ex)
            false
        }
    }

    /**
     * Returns null for null or empty input and for any string that neither branch can parse. A
     * bare time such as "14:00:00" becomes today at 14:00 in the default time zone, and anything
     * else is parsed against FULL_DATE_PATTERN.
     */
    fun toDate(date: String?): Date? {
        try {
            if (date.isNullOrEmpty()) {
                return null
            }

            if (isInTimeFormat(date)) {
                try {
                    val now = Date()
                    val dateFormat = SimpleDateFormat(DATE_PATTERN, Locale.getDefault())
                    val dateStr = dateFormat.format(now)
                    val fullDateFormat = SimpleDateFormat(FULL_DATE_PATTERN, Locale.getDefault())
                    val fullDateStr = dateStr + " " + date
                    return fullDateFormat.parse(fullDateStr)
                } catch (ex: Exception) {
                    // Parse failures in either branch are only written with Log.d, not
                    // addExceptionLog, and the method then falls through to return null.
                    Log.d(TAG, "toDate: ${ex.stackTrace}")
                }
            } else {
                try {
                    return SimpleDateFormat(FULL_DATE_PATTERN, Locale.getDefault()).parse(date)
                } catch (ex: Exception) {
                    Log.d(TAG, "toDate: ${ex.stackTrace}")
                }
            }
            return null

        } catch (ex: Exception) {
            addExceptionLog(context, ex)
            return null
        }
    }

    /**
     * Both bounds are inclusive. The shift below changes the caller's toDate object in place, so
     * that Date reads 23:59:59 later once this returns.
     */
    private fun isTodayInRange(fromDate: Date?, toDate: Date?): Boolean {
        try {
            if (fromDate == null || toDate == null) {
                return false
            }
            // moves the end date to 23:59:59 so the last day is included
            toDate.time = toDate.time + 23 * 3600000 + 59 * 60000 + 59 * 1000
            val today = Calendar.getInstance().time
            return today in fromDate..toDate

        } catch (ex: Exception) {
            addExceptionLog(context, ex)
            return false
        }
    }

    /**
     * Compares time of day only, because both bounds are first moved onto today's date. A window
     * whose end is earlier than its start, such as 22:00:00 to 06:00:00, therefore never matches.
     */
    private fun isCurrentTimeInRange(fromTime: Date?, toTime: Date?): Boolean {
        try {
            val currentCalendar = Calendar.getInstance()
            val currentTime = Date()
            currentCalendar.time = currentTime

            if (fromTime != null && toTime != null) {
                val adjustedFromTime = makeDateEqualCurrentDate(currentCalendar, fromTime)
                val adjustedToTime = makeDateEqualCurrentDate(currentCalendar, toTime)
                // The comparison is strict, so at the exact start or end instant the current time
                // counts as outside the window.
                return currentTime.after(adjustedFromTime) && currentTime.before(adjustedToTime)
            }
        } catch (ex: Exception) {
            addExceptionLog(context, ex)
        }
        return false
    }

    /**
     * Returns null when endDate is null or the comparison throws, true while now is strictly
     * earlier than endDate, and false otherwise.
     */
    fun isCurrentDateBefore(endDate: Date?): Boolean? {
        if (endDate == null) {
            return null
        }

        return try {
            val currentDate = Date()
            currentDate.before(endDate)
        } catch (ex: Exception) {
            addExceptionLog(context, ex)
            null
        }
    }

    /**
     * Keeps the hour, minute, second and millisecond of date and copies year, month and day from
     * currentCalendar. For example, a time that toDate parsed as 09:15:00 on some other day
     * becomes 09:15:00 today.
     */
    private fun makeDateEqualCurrentDate(currentCalendar: Calendar, date: Date?): Date? {
        if (date == null) {
            return null
        }

        return try {
            val calendar = Calendar.getInstance()
            calendar.time = date
            calendar.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR))
            calendar.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH))
            calendar.set(Calendar.DAY_OF_MONTH, currentCalendar.get(Calendar.DAY_OF_MONTH))
            calendar.time
        } catch (ex: Exception) {
            addExceptionLog(context, ex)
            null
        }
    }

    /**
     * days is a comma-separated list of Calendar.DAY_OF_WEEK numbers, 1 for Sunday through 7 for
     * Saturday, so "2, 4" matches Monday and Wednesday. A null list gives false. Any entry that is
     * not an integer throws, and the whole check then returns false.
     */
    private fun isCurrentDayInRange(days: String?): Boolean {
        return try {
            val calendar = Calendar.getInstance()
            val today = calendar.get(Calendar.DAY_OF_WEEK)

            val daysList = days?.split(",")?.map { it.trim().toInt() }

            daysList?.contains(today) ?: false
        } catch (ex: Exception) {
            addExceptionLog(context, ex)
            false
        }
    }

    /**
     * Stores the video length in item.interval as whole seconds, truncated, so 12,900 ms gives 12.
     * Missing or unreadable metadata counts as 0, which becomes the 10-second fallback. Exceptions
     * inside are printed and not rethrown, and the retriever is released on every path.
     */
    @Throws(IOException::class)
    fun updatePlayDuration(item: PlaylistData) {
        val slideFilePath = item.slideFilePath
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(slideFilePath)
            val duration =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                    ?: 0L
            // For 125,000 ms this gives 2 minutes and 5 seconds, printed as "02:05".
            val minutes = TimeUnit.MILLISECONDS.toMinutes(duration)
            val seconds = TimeUnit.MILLISECONDS.toSeconds(duration) % 60
            val videoDurationFormatted = String.format("%02d:%02d", minutes, seconds)
            println("Duration: $videoDurationFormatted")
            item.interval = (duration / 1000).toInt()
            if (item.interval == 0) {
                item.interval = 10;
            }
            // The update runs on GlobalScope without being awaited, so it can finish after this
            // method returns. The in-memory item already holds the new interval.
            GlobalScope.launch { RoomManager.getInstance().updateIntervel(item) }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            retriever.release()
        }
    }

    /**
     * Every content type except VIDEO_TYPE is decoded as an image. A null bitmap, a zero pixel or
     * an exception marks the item corrupted with a message, and a clean decode clears both fields.
     * Each non-video path calls updateCorrupted exactly once.
     */
    fun validateImagesCorruption(item: PlaylistData) {
        if (item.contentType == Constants.VIDEO_TYPE) {
            return
        }
        try {
            val imageFile = File(item.slideFilePath)
            val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
            if (bitmap == null) {
                item.message = "The image ${item.id} could not be decoded to bitmap"
                item.corrupted = true
                addErrorLog(context, "Corrupted Image", item.message)
                GlobalScope.launch { RoomManager.getInstance().updateCorrupted(item) }
                return
            }
            if (hasZeroPixel(bitmap)) {
                item.message = "The image ${item.id} has a zero pixel"
                item.corrupted = true
                addErrorLog(context, "Corrupted Image", item.message)
                GlobalScope.launch { RoomManager.getInstance().updateCorrupted(item) }
                return
            }
            item.message = null
            item.corrupted = false
        } catch (e: Exception) {
            item.message = "The image ${item.id} ${e.message}"
            item.corrupted = true
            addErrorLog(context, "Corrupted Image", item.message)
        }
        GlobalScope.launch { RoomManager.getInstance().updateCorrupted(item) }
    }

    /**
     * getPixel returns ARGB, so 0 is a fully transparent black pixel, and a single one anywhere is
     * enough to return true. The scan makes up to width × height getPixel calls.
     */
    fun hasZeroPixel(bitmap: Bitmap): Boolean {
        for (x in 0 until bitmap.width) {
            for (y in 0 until bitmap.height) {
                val pixel = bitmap.getPixel(x, y)
                if (pixel == 0) return true
            }
        }
        return false
    }

    /**
     * Applies three filters in order: date range, then daily time window, then weekday list. The
     * first filter that fails sets allowToShow to false and returns. A filter whose fields are
     * missing or unparsable is skipped, and any exception hides the item.
     */
    fun validateAllowToShowItem(item: PlaylistData) {
        try {

            val fromDate = toDate(item.fromDate)
            val toDate = toDate(item.toDate)
            // Both dates must parse for the range to apply, so with only one bound set the date
            // filter is skipped.
            if (fromDate != null && toDate != null && !isTodayInRange(fromDate, toDate)) {
                item.allowToShow = false
                return
            }
            // "00:00:00" counts as no bound, so a window that starts or ends at midnight turns off
            // the time filter entirely.
            val fromTime = if (item.fromTime == "00:00:00") null else toDate(item.fromTime)
            val toTime = if (item.toTime == "00:00:00") null else toDate(item.toTime)
            if (fromTime != null && toTime != null && !isCurrentTimeInRange(fromTime, toTime)) {
                item.allowToShow = false
                return
            }
            val days = item.days
            if (!days.isNullOrBlank() && days.trim().isNotEmpty() && !isCurrentDayInRange(days)) {
                item.allowToShow = false
                return
            }
            item.allowToShow = true

        } catch (ex: Exception) {
            addExceptionLog(context, ex)
            item.allowToShow = false

        }
    }

    /**
     * Returns 1 (Sunday) to 7 (Saturday), or 0 to 6 when startFromZero is true. On error it
     * returns 1 regardless of startFromZero.
     */
    fun getCurrentDayOfWeek(startFromZero: Boolean = false): Int {
        return try {
            val calendar = Calendar.getInstance()
            val today = calendar.get(Calendar.DAY_OF_WEEK)
            today - (if (startFromZero) 1 else 0)
        } catch (ex: Exception) {
            addExceptionLog(context, ex)
            1
        }
    }

    /**
     * Wraps on the 1-based day before any shift. For example, Wednesday (4) gives 5, or 4 with
     * startFromZero. If an exception occurs, the result stays 1 with no zero shift.
     */
    fun getNextDayOfWeek(startFromZero: Boolean = false): Int {
        var nextDay = 1
        try {
            // days run 1 (Sunday) to 7 (Saturday), so Saturday wraps to Sunday
            nextDay = getCurrentDayOfWeek() % 7 + 1
            nextDay -= if (startFromZero) 1 else 0
        } catch (ex: Exception) {
            addExceptionLog(context, ex)
        }
        return nextDay
    }

    /**
     * The comparison is strict to the millisecond, so equal instants give false.
     */
    fun isDateAfter(date1: Date, date2: Date): Boolean {
        return try {
            date1.time > date2.time
        } catch (ex: Exception) {
            addExceptionLog(context, ex)
            false
        }
    }
    /**
     * Calendar.add rolls month and year over and keeps the wall-clock time across a
     * daylight-saving change rather than adding exactly 24 hours. On error it returns the current
     * time.
     */
    fun addOneDay(originalDate: Date): Date {
        return try {
            val calendar = Calendar.getInstance()
            calendar.time = originalDate
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            calendar.time
        } catch (ex: Exception) {
            addExceptionLog(context, ex)
            Date()
        }
    }
}
