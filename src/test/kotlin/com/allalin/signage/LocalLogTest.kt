/*
 * Checks that logs inserted through RoomManager are printed in batches and removed from the table.
 * It also checks that SyncingService stores a log built from its intent extras. Standard output is
 * captured so each printed "Logs List " line can be inspected as one batch, and app state is reset
 * before and after every test.
 */
package com.allalin.signage

import android.content.Context
import android.content.Intent
import com.allalin.signage.database.AppDatabase
import com.allalin.signage.database.RoomManager
import com.allalin.signage.model.LogModel
import com.allalin.signage.serivces.SyncingService
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalLogTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val output = ByteArrayOutputStream()
    /**
     * Kept so tearDown can put the real stream back.
     */
    private val standardOut = System.out
    private val dao get() = AppDatabase.getDatabase(app).appDao()

    @Before
    fun setUp() {
        resetAppState()
        RoomManager.init(app) {}
        // Everything printed during a test goes into the buffer; autoflush makes each line visible
        // to printedBatches at once.
        System.setOut(PrintStream(output, true))
    }

    @After
    fun tearDown() {
        System.setOut(standardOut)
        resetAppState()
    }

    private fun printedBatches() = output.toString().lines().filter { it.startsWith("Logs List ") }

    @Test
    fun logIsFilledPrintedAndRemoved() = runBlocking {
        val log = LogModel()
        log.generalDebug(app, "Start", "details")
        RoomManager.getInstance().insertLogs(log)

        val batch = printedBatches().single()
        listOf(
            "\"Title\":\"Start\"", "\"Details\":\"details\"", "\"Type\":\"DEBUG\"", "\"BatteryLevel\":",
            "\"AndroidVersion\":\"15\"", "\"AppVersionName\":\"ver 0.31, build 20251106\"", "\"AppVersionCode\":1",
            "\"DeviceManufacturer\":\"robolectric\"", "\"DeviceName\":\"robolectric\"",
            "\"IsGoogleServiceSupported\":false", "\"LogTimeStamp\":"
        ).forEach { assertTrue("$it in $batch", it in batch) }
        // The table is already empty when the insert call returns, so the insert prints and
        // removes the logs.
        assertEquals(0, dao.getTop30Logs().size)
    }

    @Test
    fun waitingLogsDrainThirtyAtATime() = runBlocking {
        // 35 waiting rows plus the new one make 36. One batch of 30 is printed, and the 6 left are
        // the five newest old rows and the new one, in insertion order.
        repeat(35) { dao.insertLogs(LogModel(title = "old $it", type = LogModel.INFO)) }
        val log = LogModel()
        log.generalInfo(app, "new")
        RoomManager.getInstance().insertLogs(log)

        assertEquals(30, Regex("\"Title\"").findAll(printedBatches().single()).count())
        val left = dao.getTop30Logs()
        assertEquals(listOf("old 30", "old 31", "old 32", "old 33", "old 34", "new"), left.map { it.title })
    }

    @Test
    fun syncingServiceStoresAnErrorLog() {
        val first = Robolectric.buildService(SyncingService::class.java, Intent().putExtra("title", "Crash").putExtra("message", "boom"))
            .create().startCommand(0, 1)
        // The service works on its own thread, so the test waits for the printed batch instead of
        // checking at once.
        waitUntil("error log") { printedBatches().isNotEmpty() }
        assertTrue(printedBatches().single().let { "\"Title\":\"Crash\"" in it && "\"Details\":\"boom\"" in it && "\"Type\":\"ERROR\"" in it })

        // Without extras, the title and details are stored as empty strings.
        val second = Robolectric.buildService(SyncingService::class.java, Intent()).create().startCommand(0, 2)
        waitUntil("log without extras") { printedBatches().size == 2 }
        assertTrue(printedBatches().last().let { "\"Title\":\"\"" in it && "\"Details\":\"\"" in it })

        first.destroy()
        second.destroy()
        // Passes only once no thread named SyncingService remains after both services were
        // destroyed.
        waitUntil("service threads ended") { Thread.getAllStackTraces().keys.none { it.name == "SyncingService" } }
    }
}
