/*
 * Runs a fullscreen slideshow screen on top of ImagePreviewActivity, handing the base class its
 * views by id and adding a settings dialog for remote-control use. onCreate sets up a main-looper
 * handler, writes a start entry to the Room log table on a background coroutine and registers an
 * in-process broadcast receiver; onDestroy stops PlaylistService and undoes that setup. Releasing
 * DPAD_UP opens showInputDialog, which loads values from AppPreference, lets the user edit them
 * across two pages and on OK writes them back, resets the check interval and may book a restart
 * alarm through scheduleRestartAt. A changed playlist URL also sets a result intent and finishes
 * the activity. The saved language is applied through attachBaseContext when the activity is built
 * and through updateLocale while the dialog is open.
 */
package com.allalin.signage.ui.activity

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.allalin.signage.R
import com.allalin.signage.database.RoomManager
import com.allalin.signage.databinding.RenameDialogBinding
import com.allalin.signage.managers.AppPreference
import com.allalin.signage.managers.HeartbeatManager
import com.allalin.signage.managers.LocaleManager
import com.allalin.signage.managers.PlaylistService
import com.allalin.signage.managers.RestartReceiver
import com.allalin.signage.model.LogModel
import com.allalin.signage.serivces.SyncingService
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Locale

/**
 * Most exceptions in lifecycle and key handling are caught and passed to
 * SyncingService.addExceptionLog rather than allowed to close the screen.
 */
class SlideShowActivity : ImagePreviewActivity() {

    /**
     * Assigned in onCreate's second try block; if that assignment never happens, the lateinit read
     * in onDestroy throws, and that try block catches and logs it.
     */
    private lateinit var downloadsReceiver: BroadcastReceiver
    private lateinit var powerManager: PowerManager
    /**
     * Assigned inside runCatching in onCreate, so a failure there is swallowed and the property
     * can stay uninitialized; reading it in that state throws.
     */
    private lateinit var offlineImgV: ImageView
    /**
     * Bound to the main looper; onDestroy drops every pending callback and message on it.
     */
    private lateinit var screenshotHandler: Handler


    /**
     * Calls super first, then runs two separate try blocks, so a failure in the first still lets
     * the receiver be registered in the second.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            screenshotHandler = Handler(Looper.getMainLooper())

            // runCatching keeps a failed view lookup from aborting the fullscreen flag and the
            // start log that follow.
            runCatching {
                offlineImgV = findViewById(R.id.offlineImgV)
            }

            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)


            // GlobalScope is not tied to this activity, so the log insert runs on the default
            // background dispatcher and can finish after the activity is gone; the database write
            // stays off the main thread.
            GlobalScope.launch {
                val dbLog = LogModel()
                dbLog.generalDebug(applicationContext, "Start TurnOnOffTimingService")
                RoomManager.getInstance().insertLogs(dbLog)
            }

        } catch (e: Exception) {
            SyncingService.addExceptionLog(this, e)
        }

        try {
            // The receiver only writes a debug log line; because it is registered with
            // LocalBroadcastManager, only in-process broadcasts with this action reach it.
            downloadsReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    Log.d("CHECKINGFOR", "onDownloadReceiver SlideShowActivity")
                }
            }
            LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(
                    downloadsReceiver,
                    IntentFilter("com.allalin.signage.PLAY_LIST_RECEIVER")
                )
        } catch (e: Exception) {
            SyncingService.addExceptionLog(this, e)
        }
    }

    /**
     * Stops PlaylistService every time this activity is destroyed, including after finish() in the
     * OK handler; stopService on a service that is not running just returns false.
     */
    override fun onDestroy() {
        Log.d(TAG, "onDestroy Slideshow")
        super.onDestroy()
        val svc = Intent(this, PlaylistService::class.java)
        stopService(svc)

        try {
            // Kept inside try so an uninitialized receiver or handler is logged instead of
            // crashing teardown.
            LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(downloadsReceiver)

            // A null token removes all callbacks and messages, not just those with a given token.
            screenshotHandler.removeCallbacksAndMessages(null)

        } catch (e: Exception) {
            SyncingService.addExceptionLog(this, e)
        }
    }



    /**
     * These overrides supply the base class with its views; each call runs findViewById again
     * instead of caching the result.
     */
    override fun getImage(): ImageView {
        return findViewById(R.id.imgV)
    }

    override fun getTextureView(): TextureView {
        return findViewById(R.id.textureView)
    }

    override fun getUpdatingPlayListTxtV(): TextView {
        return findViewById(R.id.updatingPlayListTxtV)
    }

    override fun getEmptyPlayListTxtV(): TextView {
        return findViewById(R.id.emptyListTxtV)
    }

    override fun getFileInfoTxtV(): TextView {
        return findViewById(R.id.fileInfoTxtV)
    }

    /**
     * DPAD_UP is acted on at key release and consumed, so super never sees it. DPAD_RIGHT opens
     * system Settings at key press but still falls through to super, so the event is dispatched as
     * usual; every other key goes straight to super.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        try {
            if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (event.action == KeyEvent.ACTION_UP) {
                    showInputDialog()

                    return true // Event handled
                }
            }
            if (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.action == KeyEvent.ACTION_DOWN) {

                // A failure to start Settings, such as ActivityNotFoundException, ends in the
                // catch below and is logged.
                val startIntent = Intent(Settings.ACTION_SETTINGS)
                startActivity(startIntent)
            }
        } catch (ex: Exception) {
            SyncingService.addExceptionLog(this, ex)
        }

        return super.dispatchKeyEvent(event) // Handle other events normally
    }

    /**
     * Builds a new binding and dialog on each call, so nothing carries over between openings
     * except what was saved to preferences. view2 is the main page (URL, language, advanced link,
     * OK/Cancel) and view1 the advanced page (interval, restart time, transcoding, report time,
     * update link).
     */
    private fun showInputDialog() {
        val dialogBinding = RenameDialogBinding.inflate(LayoutInflater.from(this))
        val dialog = AlertDialog.Builder(this)
            .setView(dialogBinding.root)
            .create()
        // A transparent window background lets only the inflated layout's own background show
        // around the content.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Set initial values
        val fullDeviceHash = AppPreference(applicationContext).geDeviceHash()
        // Example: a hash of "abcdef123456" shows as "abcdef1234", while any hash shorter than ten
        // characters is replaced by ten zeros; the language listener below pads instead, so "abc"
        // there becomes "abc0000000".
        val truncatedHash = if (fullDeviceHash.length >= 10) fullDeviceHash.substring(0, 10) else "0000000000"
        dialogBinding.tvDeviceId.text = "${getString(R.string.device_id)} $truncatedHash"
        dialogBinding.tvVersionName.text =
            "${getString(R.string.app_version)} : ${packageManager.getPackageInfo(packageName, 0).versionName}"
        dialogBinding.etPlayListUrl.setText(AppPreference(applicationContext).getPlaylistUrl())
        dialogBinding.etPlayListTimeInSecond.setText(
            AppPreference(applicationContext).getCheckingLooperDelay().toString()
        )
        dialogBinding.etResetAppTime.setText(
            AppPreference(applicationContext).getResetApptime().toString()
        )
        // Only the reset hour is stored, so the minutes field always opens at "00" whatever minute
        // was booked before.
        dialogBinding.etResetAppTimeInMinutes.setText("00")
        // The box starts ticked only when a nonzero reset hour is stored; 0 is the stored value
        // for no daily restart.
        dialogBinding.checkboxResetAppTime.isChecked =
            AppPreference(applicationContext).getResetApptime() != 0
        dialogBinding.videoTranscoding.isChecked =
            AppPreference(applicationContext).getEnableVideoTranscoding()
        dialogBinding.etReportSubmitTimeSecond.setText(
            AppPreference(applicationContext).getReportSubmitTime().toString()
        )

        // An initial focus link between the first two fields; the show listener later reroutes
        // down-focus from the interval field to OK.
        dialogBinding.etPlayListUrl.nextFocusDownId = dialogBinding.etPlayListTimeInSecond.id
        dialogBinding.etPlayListTimeInSecond.nextFocusUpId = dialogBinding.etPlayListUrl.id

        // Scale and highlight on focus change
        dialogBinding.checkboxResetAppTime.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.animate().scaleY(1.1f).setDuration(150).start()
                view.setBackgroundResource(R.drawable.bg_focused_checkbox)
            } else {
                view.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
                view.setBackgroundResource(android.R.color.transparent)
            }
        }

        // Scale and highlight on focus change
        dialogBinding.videoTranscoding.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.animate().scaleY(1.1f).setDuration(150).start()
                view.setBackgroundResource(R.drawable.bg_focused_checkbox)
            } else {
                view.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
                view.setBackgroundResource(android.R.color.transparent)
            }
        }

        // Scale and highlight on focus change
        dialogBinding.etAdvanceSetting.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.animate().scaleY(1.1f).setDuration(150).start()
                view.setBackgroundResource(R.drawable.bg_focused_checkbox)
            } else {
                view.animate().scaleY(1f).setDuration(150).start()
                view.setBackgroundResource(android.R.color.transparent)
            }
        }

        // Scale and highlight on focus change
        dialogBinding.apkUpdateLink.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.animate().scaleY(1.1f).setDuration(150).start()
                view.setBackgroundResource(R.drawable.bg_focused_checkbox)
            } else {
                view.animate().scaleY(1f).setDuration(150).start()
                view.setBackgroundResource(android.R.color.transparent)
            }
        }

        // Stays empty unless the spinner listener runs; the OK handler captures it and sends it as
        // the "languageChange" extra.
        var selectedLang = ""


        val spinner = dialogBinding.spinnerLanguage
        // The order must match the spinner's entries, because the selected position indexes
        // straight into this list.
        val languageCodes = listOf("en", "ru", "de")
        val savedLanguage =
            PreferenceManager.getDefaultSharedPreferences(this).getString("app_lang", "en") ?: "en"
        // indexOf returns -1 for a saved code outside this list, and that value is passed to
        // setSelection unchanged.
        val selectedIndex = languageCodes.indexOf(savedLanguage)
        spinner.setSelection(selectedIndex)

        // If the listener fires for the initial selection, selectedLang becomes the saved code and
        // the guard below skips the rewrite; a real change saves the code, switches resources and
        // relabels the open dialog.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                selectedLang = languageCodes[position]

                val oldLang = PreferenceManager.getDefaultSharedPreferences(this@SlideShowActivity)
                    .getString("app_lang", "en")

                if (selectedLang != oldLang) {
                    // Save and change locale
                    PreferenceManager.getDefaultSharedPreferences(this@SlideShowActivity)
                        .edit()
                        .putString("app_lang", selectedLang)
                        .apply()

                    // updateLocale changes only this activity's resources, so views already
                    // inflated keep their old text until each one is reassigned below.
                    updateLocale(selectedLang)

                    // Update only the Text TextViews
                    dialogBinding.tvDeviceId.text =
                        "${getString(R.string.device_id)} " +
                                AppPreference(applicationContext).geDeviceHash()
                                    .take(10)
                                    .padEnd(10, '0')

                    dialogBinding.tvVersionName.text =
                        "${getString(R.string.app_version)} : ${packageManager.getPackageInfo(packageName, 0).versionName}"

                    dialogBinding.etPlayListUrl.hint = getString(R.string.enter_playlist_url)

                    dialogBinding.etResetAppTime.hint = getString(R.string.enter_reset_app_time)
                    dialogBinding.etResetAppTimeInMinutes.hint = getString(R.string.enter_reset_app_time_in_minutes)
                    dialogBinding.etPlayListTimeInSecond.hint = getString(R.string.enter_playlist_check_time_in_second)
                    dialogBinding.etReportSubmitTimeSecond.hint = getString(R.string.enter_report_submit_time_in_second)

                    dialogBinding.etLanguage.text = getString(R.string.choose_language)
                    dialogBinding.etPlayListUrlText.text = getString(R.string.playlist_url)
                    dialogBinding.etPlaylistCheckTimeSecondText.text = getString(R.string.playlist_check_time_in_second)

                    dialogBinding.checkboxResetAppTime.text = getString(R.string.reset_app_time)
                    dialogBinding.videoTranscoding.text = getString(R.string.enable_video_transcoding)
                    dialogBinding.etAdvanceSettingText.text = getString(R.string.advance_setting)
                    dialogBinding.apkUpdate.text = getString(R.string.apk_update_link)
                    dialogBinding.etReportSubmitTimeSecondText.text = getString(R.string.report_submit_time_in_second)
                    dialogBinding.mcvOkText.text = getString(R.string.ok)
                    dialogBinding.mcvCancelText.text = getString(R.string.cancel)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // Advanced Settings
        dialogBinding.etAdvanceSetting.setOnClickListener {
            dialogBinding.view1.visibility = View.VISIBLE
            dialogBinding.view2.visibility = View.GONE
        }

        // Back Button -- Goes back to Main Settings Page
        dialogBinding.etBack.setOnClickListener {
            dialogBinding.view1.visibility = View.GONE
            dialogBinding.view2.visibility = View.VISIBLE
        }

        // APK Update Link - Browser Opening
        dialogBinding.apkUpdateLink.setOnClickListener { view ->
            try {
                // Opens a fixed address in whatever app handles ACTION_VIEW; when none exists,
                // ActivityNotFoundException is shown as a toast and logged.
                val url = "https://updates.example/player.apk"

                // Create an intent to open the browser
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                view.context.startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                // Handle the exception if no app can handle the intent
                Toast.makeText(view.context, "No app found to open the URL", Toast.LENGTH_SHORT)
                    .show()
                SyncingService.addExceptionLog(view.context, ex)

            }
        }

        // Runs each time the dialog is shown: OK and Cancel get freshly generated ids so the
        // nextFocus links below can point at them, and the URL field takes the first focus.
        dialog.setOnShowListener {
            val ok = dialogBinding.mcvOk
            val cancel = dialogBinding.mcvCancel
            ok.id = View.generateViewId()
            cancel.id = View.generateViewId()

            dialogBinding.etPlayListTimeInSecond.nextFocusDownId = ok.id
            ok.nextFocusUpId = dialogBinding.etPlayListTimeInSecond.id

            ok.nextFocusDownId = cancel.id
            cancel.nextFocusUpId = ok.id

            dialogBinding.etPlayListUrl.requestFocus()
        }

        // The playlist timestamp is reset to 0 before validation, so it is cleared even when the
        // inputs are then rejected.
        dialogBinding.mcvOk.setOnClickListener {
            AppPreference(applicationContext).setPlayListTimeStamp(0)
            val url = dialogBinding.etPlayListUrl.text.toString()
            val playlistCheckTimeInSeconds =
                dialogBinding.etPlayListTimeInSecond.text.toString()
            val resetApptime = dialogBinding.etResetAppTime.text.toString()
            val resetApptimeInMinutes = dialogBinding.etResetAppTimeInMinutes.text.toString()
            val reportSubmitTimeInSeconds = dialogBinding.etReportSubmitTimeSecond.text.toString()

            // The interval and report time, and the reset hour and minutes when the box is ticked,
            // must be given in digits.
            val resetGiven = !dialogBinding.checkboxResetAppTime.isChecked ||
                    (resetApptime.toIntOrNull() != null && resetApptimeInMinutes.toIntOrNull() != null)
            // Example: interval "30", report "60" and an unticked box pass; interval "3a", a blank
            // URL, or a ticked box with an empty hour field each show the toast and leave the
            // dialog open.
            if (url.isBlank() || playlistCheckTimeInSeconds.toLongOrNull() == null ||
                reportSubmitTimeInSeconds.toIntOrNull() == null || !resetGiven) {
                Toast.makeText(this, getString(R.string.inputs_cannot_be_empty), Toast.LENGTH_SHORT)
                    .show()
            } else {
                // An unchanged URL saves the settings, restarts the heartbeat and keeps this
                // screen open; a new URL saves the same settings, sets the guard flag and a
                // result, then finishes the activity.
                if (url == AppPreference(applicationContext).getPlaylistUrl()) {

                    AppPreference(applicationContext).savePlaylistUrl(url)
                    AppPreference(applicationContext).saveCheckingLooperDelay(
                        playlistCheckTimeInSeconds.toLong()
                    )
                    // The preference value is passed straight to changeInterval without any unit
                    // conversion; non-digit input is rejected above.
                    MainActivityStatic().changeInterval(
                        applicationContext,
                        playlistCheckTimeInSeconds.toLong()
                    )

                    // isChecked is tested first, so resetApptime.toInt() runs only when the
                    // checkbox is ticked; the minutes field starts as "00". The hour value is never
                    // range-checked before it goes to Calendar.HOUR_OF_DAY. Unticked, or with hour
                    // 0, the saved hour is cleared.
                    if (dialogBinding.checkboxResetAppTime.isChecked && resetApptime.toInt() != 0) {
                        // Example: box ticked, hour "7", minutes "30" stores 7 and books a restart
                        // alarm at 07:30.
                        AppPreference(applicationContext).saveResetApptime(resetApptime.toInt())
                        scheduleRestartAt(resetApptime.toInt(), resetApptimeInMinutes.toInt())
                    } else {
                        AppPreference(applicationContext).saveResetApptime(0)
                    }

                    // Parsing cannot fail here, because toIntOrNull was already checked in the
                    // validation above.
                    AppPreference(applicationContext).saveReportSubmitTime(reportSubmitTimeInSeconds.toInt())

                    if (dialogBinding.videoTranscoding.isChecked) {
                        AppPreference(applicationContext).setEnableVideoTranscoding(true)
                    } else {
                        AppPreference(applicationContext).setEnableVideoTranscoding(false)
                    }
                    // Restarts the heartbeat only in the unchanged-URL branch; the new-URL branch
                    // finishes without doing so.
                    HeartbeatManager.start(applicationContext)
                    dialog.dismiss()
                } else {
                    // The confirmation also reads the stored rotation angle, which this dialog
                    // never edits.
                    Toast.makeText(
                        this,
                        "${getString(R.string.you_entered)}\n${getString(R.string.url)} $url\n" +
                                "${getString(R.string.info)} $playlistCheckTimeInSeconds \n" +
                                "${getString(R.string.playlist_angle)} ${AppPreference(applicationContext).getPlaylistRotationAngel()}",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    AppPreference(applicationContext).savePlaylistUrl(url)
                    AppPreference(applicationContext).saveCheckingLooperDelay(
                        playlistCheckTimeInSeconds.toLong()
                    )
                    MainActivityStatic().changeInterval(
                        applicationContext,
                        playlistCheckTimeInSeconds.toLong()
                    )

                    // Same restart rule as the unchanged-URL branch: a ticked box with hour 0
                    // clears the saved hour.
                    if (dialogBinding.checkboxResetAppTime.isChecked && resetApptime.toInt() != 0) {
                        AppPreference(applicationContext).saveResetApptime(resetApptime.toInt())
                        scheduleRestartAt(resetApptime.toInt(), resetApptimeInMinutes.toInt())
                    } else {
                        AppPreference(applicationContext).saveResetApptime(0)
                    }
                    AppPreference(applicationContext).saveReportSubmitTime(reportSubmitTimeInSeconds.toInt())

                    if (dialogBinding.videoTranscoding.isChecked) {
                        AppPreference(applicationContext).setEnableVideoTranscoding(true)
                    } else {
                        AppPreference(applicationContext).setEnableVideoTranscoding(false)
                    }

                    // Written before the result is set and the activity finishes.
                    AppPreference(applicationContext).setGuardToActivity(true)
                    dialog.dismiss()
                    // languageChange is an empty string when the spinner listener never ran;
                    // enableForDeleteFile is always true on this path.
                    val resultIntent =
                        Intent().putExtra("languageChange", selectedLang).putExtra("enableForDeleteFile", true)
                    setResult(RESULT_OK, resultIntent)
                    // finish() leads to onDestroy, which also stops PlaylistService.
                    finish()
                }
            }
        }
        // Closes without saving anything, though a language picked in the spinner was already
        // saved by its listener.
        dialogBinding.mcvCancel.setOnClickListener {
            dialog.dismiss()
        }

        // Handles only ACTION_DOWN; a matched case returns true to replace the default focus
        // search, and anything unmatched returns false so normal navigation and back handling
        // continue.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                Log.d(
                    "CHECKKEYCODE",
                    "Keycode :- ${event.keyCode}  EventAction :- ${event.action}\n"
                )
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // On the main page the up chain runs OK or Cancel to the advanced link,
                        // then the spinner, then the URL field.
                        if (dialogBinding.view2.visibility == View.VISIBLE) {
                            when {
                                dialogBinding.spinnerLanguage.hasFocus() -> {
                                    dialogBinding.etPlayListUrl.requestFocus()
                                    return@setOnKeyListener true
                                }

                                dialogBinding.mcvOk.hasFocus() || dialogBinding.mcvCancel.hasFocus() -> {
                                    dialogBinding.etAdvanceSetting.requestFocus()
                                    return@setOnKeyListener true
                                }

                                dialogBinding.etAdvanceSetting.hasFocus() -> {
                                    dialogBinding.spinnerLanguage.requestFocus()
                                    return@setOnKeyListener true
                                }
                            }
                        } else {
                            // On the advanced page the up chain climbs OK or Cancel, update link,
                            // report time, transcoding, minutes, hour, checkbox, interval, and
                            // ends at the back button.
                            when {
                                dialogBinding.etPlayListTimeInSecond.hasFocus() -> {
                                    dialogBinding.etBack.requestFocus()
                                    return@setOnKeyListener true
                                }

                                dialogBinding.mcvOk.hasFocus() || dialogBinding.mcvCancel.hasFocus() -> {
                                    dialogBinding.apkUpdateLink.requestFocus()
                                    return@setOnKeyListener true
                                }

                                dialogBinding.apkUpdateLink.hasFocus() -> {
                                    dialogBinding.etReportSubmitTimeSecond.requestFocus()
                                    return@setOnKeyListener true
                                }

                                dialogBinding.etReportSubmitTimeSecond.hasFocus() -> {
                                    dialogBinding.videoTranscoding.requestFocus()
                                    return@setOnKeyListener true
                                }

                                dialogBinding.videoTranscoding.hasFocus() -> {
                                    dialogBinding.etResetAppTimeInMinutes.requestFocus()
                                    return@setOnKeyListener true
                                }

                                dialogBinding.etResetAppTimeInMinutes.hasFocus() -> {
                                    dialogBinding.etResetAppTime.requestFocus()
                                    return@setOnKeyListener true
                                }

                                dialogBinding.etResetAppTime.hasFocus() -> {
                                    dialogBinding.checkboxResetAppTime.requestFocus()
                                    return@setOnKeyListener true
                                }

                                dialogBinding.checkboxResetAppTime.hasFocus() -> {
                                    dialogBinding.etPlayListTimeInSecond.requestFocus()
                                    return@setOnKeyListener true
                                }
                            }
                        }
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Down on the main page runs URL, spinner, advanced link, then OK.
                        if (dialogBinding.view2.visibility == View.VISIBLE) {
                            when {
                                dialogBinding.etPlayListUrl.hasFocus() -> {
                                    dialogBinding.spinnerLanguage.requestFocus()
                                    return@setOnKeyListener true
                                }

                                dialogBinding.spinnerLanguage.hasFocus() -> {
                                    dialogBinding.etAdvanceSetting.requestFocus()
                                    return@setOnKeyListener true
                                }

                                dialogBinding.etAdvanceSetting.hasFocus() -> {
                                    dialogBinding.mcvOk.requestFocus()
                                    return@setOnKeyListener true
                                }
                            }
                        } else {
                            // Down on the advanced page mirrors the up chain: back, interval,
                            // checkbox, hour, minutes, transcoding, report time, update link, then
                            // OK.
                            when {
                                dialogBinding.etBack.hasFocus() -> {
                                    dialogBinding.etPlayListTimeInSecond.requestFocus()
                                    return@setOnKeyListener true
                                }

                                dialogBinding.etPlayListTimeInSecond.hasFocus() -> {
                                    dialogBinding.checkboxResetAppTime.requestFocus()
                                    return@setOnKeyListener true
                                }

                                dialogBinding.checkboxResetAppTime.hasFocus() -> {
                                    dialogBinding.etResetAppTime.requestFocus()
                                    return@setOnKeyListener true
                                }

                                dialogBinding.etResetAppTime.hasFocus() -> {
                                    dialogBinding.etResetAppTimeInMinutes.requestFocus()
                                    return@setOnKeyListener true
                                }

                                dialogBinding.etResetAppTimeInMinutes.hasFocus() -> {
                                    dialogBinding.videoTranscoding.requestFocus()
                                    return@setOnKeyListener true
                                }

                                dialogBinding.videoTranscoding.hasFocus() -> {
                                    dialogBinding.etReportSubmitTimeSecond.requestFocus()
                                    return@setOnKeyListener true
                                }

                                dialogBinding.etReportSubmitTimeSecond.hasFocus() -> {
                                    dialogBinding.apkUpdateLink.requestFocus()
                                    return@setOnKeyListener true
                                }

                                dialogBinding.apkUpdateLink.hasFocus() -> {
                                    dialogBinding.mcvOk.requestFocus()
                                    return@setOnKeyListener true
                                }
                            }
                        }
                    }

                    // BACK on the advanced page returns to the main page and is consumed; on the
                    // main page it falls through so the dialog's default back handling can close
                    // it.
                    KeyEvent.KEYCODE_BACK -> {
                        if (dialogBinding.view1.visibility == View.VISIBLE) {
                            dialogBinding.view1.visibility = View.GONE
                            dialogBinding.view2.visibility = View.VISIBLE
                            return@setOnKeyListener true
                        }

                    }

                    // LEFT and RIGHT move between the hour and minutes fields, which sit side by
                    // side.
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (dialogBinding.etResetAppTimeInMinutes.hasFocus()) {
                            dialogBinding.etResetAppTime.requestFocus()
                            return@setOnKeyListener true
                        }

                    }

                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (dialogBinding.etResetAppTime.hasFocus()) {
                            dialogBinding.etResetAppTimeInMinutes.requestFocus()
                            return@setOnKeyListener true
                        }

                    }
                }
            }
            false
        }

        dialog.show()
    }


    /**
     * Sets the JVM default locale and rewrites this activity's resource configuration in place, so
     * later getString calls return the new language. It neither saves the choice nor recreates the
     * activity; the caller saves it to app_lang, which attachBaseContext reads on the next
     * creation.
     */
    fun updateLocale(lang: String) {
        val locale = Locale(lang)
        Locale.setDefault(locale)

        val config = resources.configuration
        config.setLocale(locale)
        // Layout direction follows the locale; the three codes offered by the spinner are all
        // left-to-right.
        config.setLayoutDirection(locale)

        resources.updateConfiguration(config, resources.displayMetrics)
    }




    /**
     * Runs before onCreate, reading app_lang from default preferences with "en" as the fallback
     * and wrapping the base context with LocaleManager.setLocale so resources load in that
     * language from the start.
     */
    override fun attachBaseContext(newBase: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(newBase)
        val lang = prefs.getString("app_lang", "en") ?: "en"
        super.attachBaseContext(LocaleManager.setLocale(newBase, lang))
    }

    /**
     * Books one exact wake-up alarm that broadcasts to RestartReceiver at the next occurrence of
     * hour:minute. The same intent and request code 0 yield an equal PendingIntent, so each call
     * replaces the alarm booked before rather than adding another.
     */
    fun scheduleRestartAt(hour: Int, minute: Int) {
        Log.d(TAG, "Arvel scheduleOff hours: $hour Minutes: $minute")

        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(this, RestartReceiver::class.java)
        intent.action = "com.circle.schdular.TURN_OFF_NOTIFICATION"
        val pendingIntent = PendingIntent.getBroadcast(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE
        )

        val currentTimeMillis: Long = Calendar.getInstance().timeInMillis

        // Calendar is lenient by default, so an hour of 25 rolls over to 01:00 the next day.
        // MILLISECOND keeps the current value, so the target can fall up to 999 ms after the
        // minute.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        calendar[Calendar.HOUR_OF_DAY] = hour
        calendar[Calendar.MINUTE] = minute
        calendar[Calendar.SECOND] = 0


        // Move to tomorrow if the selected time has already passed today
        if (calendar.timeInMillis < System.currentTimeMillis()) {
            // Example: at 14:20, a request for 07:30 gives 07:30 today, which has already passed,
            // so the alarm moves to 07:30 tomorrow.
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }

        // RTC_WAKEUP means a wall-clock target that wakes the device if it is asleep.
        val exitTime = calendar.timeInMillis

        // Schedule exact alarm
        alarmManager.setExact(
            AlarmManager.RTC_WAKEUP,
            exitTime,
            pendingIntent
        )

        // Log time difference
        var timeDifference = exitTime - currentTimeMillis
        // currentTimeMillis was read before the day shift above, so exitTime is normally later and
        // this branch only matters if the clock moves between the two reads.
        if (timeDifference < 0) {
            timeDifference += 24 * 60 * 60 * 1000 // Add a full day if negative
        }
        // Integer division drops seconds: 62,100,000 ms gives 17 hours, and 1,035 whole minutes
        // mod 60 gives 15 minutes.
        val totalHoursRemaining = (timeDifference / (1000 * 60 * 60)).toInt()
        val totalMinutesRemaining = ((timeDifference / (1000 * 60)) % 60).toInt()

        Log.d(TAG, "Arvel Power Off scheduled for $totalHoursRemaining hours and $totalMinutesRemaining minuets from Now")
        Log.d(TAG, "Arvel scheduleOff exit Time: $exitTime")
    }
}
