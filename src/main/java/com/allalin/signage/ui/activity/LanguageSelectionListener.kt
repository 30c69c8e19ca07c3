/*
 * Applies a language chosen in the rename dialog's spinner. The chosen code is compared with the
 * "app_lang" preference. Only when it differs is it stored and passed to the activity's
 * updateLocale. The dialog's labels, hints and button texts, plus two main-screen text views, are
 * then reassigned from string resources. Finally, the activity's downloads adapter, if already
 * initialized, gets the activity's newContext and redraws its rows.
 */
package com.allalin.signage.ui.activity

import android.net.Uri
import android.preference.PreferenceManager
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.allalin.signage.R
import com.allalin.signage.databinding.RenameDialogBinding
import com.allalin.signage.managers.AppPreference
import com.allalin.signage.ui.adapter.DownloadsAdapter

/**
 * Handles choices from the language spinner in the rename dialog.
 */
class LanguageSelectionListener(
    private val languageCodes: List<String>,
    private val activity: MainActivityStatic,
    private val renameDialogBinding: RenameDialogBinding


) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // Position indexes languageCodes directly, so the list must be in the same order as the
        // spinner entries.
        val selectedLang = languageCodes[position]
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        // A missing preference counts as "en", so picking "en" on a fresh install changes nothing.
        val prevLang = sharedPref.getString("app_lang", "en")

        // Spinners also report their initial selection; this check makes that call a no-op when it
        // matches the saved language.
        if (selectedLang != prevLang) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("app_lang", selectedLang).apply()

            // The text updates below come after this call, so their getString lookups run after
            // the locale change.
            activity.updateLocale(selectedLang)

            // The hash is cut or padded to exactly 10 characters, e.g. "abc" becomes "abc0000000".
            renameDialogBinding.tvDeviceId.text = "${activity.getString(R.string.device_id)} ${
                AppPreference(activity.applicationContext).geDeviceHash()
                    .take(10)
                    .padEnd(10, '0')
            }"

            // The version name is read from the installed package's info each time the language
            // changes.
            renameDialogBinding.tvVersionName.text =
                "${activity.getString(R.string.app_version)} : ${
                    activity.packageManager.getPackageInfo(
                        activity.packageName,
                        0
                    ).versionName
                }"

            renameDialogBinding.etPlayListUrl.hint = activity.getString(R.string.enter_playlist_url)
            renameDialogBinding.etResetAppTime.hint =
                activity.getString(R.string.enter_reset_app_time)
            renameDialogBinding.etResetAppTimeInMinutes.hint =
                activity.getString(R.string.enter_reset_app_time_in_minutes)

            renameDialogBinding.etPlayListTimeInSecond.hint =
                activity.getString(R.string.enter_playlist_check_time_in_second)

            renameDialogBinding.etReportSubmitTimeSecond.hint =
                activity.getString(R.string.enter_report_submit_time_in_second)

            renameDialogBinding.etLanguage.text =
                activity.getString(R.string.choose_language)

            renameDialogBinding.etPlayListUrlText.text =
                activity.getString(R.string.playlist_url)

            renameDialogBinding.etPlaylistCheckTimeSecondText.text =
                activity.getString(R.string.playlist_check_time_in_second)

            renameDialogBinding.checkboxResetAppTime.text =
                activity.getString(R.string.reset_app_time)

            renameDialogBinding.videoTranscoding.text =
                activity.getString(R.string.enable_video_transcoding)

            renameDialogBinding.etAdvanceSettingText.text =
                activity.getString(R.string.advance_setting)

            renameDialogBinding.apkUpdate.text =
                activity.getString(R.string.apk_update_link)

            renameDialogBinding.etReportSubmitTimeSecondText.text =
                activity.getString(R.string.report_submit_time_in_second)

            renameDialogBinding.mcvOkText.text =
                activity.getString(R.string.ok)
            renameDialogBinding.mcvCancelText.text =
                activity.getString(R.string.cancel)

            val uri = Uri.parse(
                AppPreference(activity.applicationContext).getPlaylistUrl()
            )


            val pathSegments = uri.pathSegments
            val urlShortName = pathSegments?.getOrNull(1)

            // These two views belong to the activity layout, not the dialog, so they are looked up
            // and relabeled separately.
            activity.findViewById<TextView>(R.id.welcomeTxtV).text =
                activity.getString(R.string.welcome)

            activity.findViewById<TextView>(R.id.internetNotAvailableTxtV).text =
                activity.getString(R.string.internet_is_not_available)

            // The activity's adapter is lateinit and may not be set up yet
            val downloadsAdapter: DownloadsAdapter? = try {
                activity.adapter
            } catch (e: UninitializedPropertyAccessException) {
                null
            }

            downloadsAdapter?.let {
                // newContext must be non-null here; otherwise the !! throws NullPointerException.
                it.updateContext(activity.newContext!!)
                it.notifyDataSetChanged()
            }

        }
    }

    /**
     * No selection leaves the stored language and all texts as they are.
     */
    override fun onNothingSelected(parent: AdapterView<*>) {

    }
}
