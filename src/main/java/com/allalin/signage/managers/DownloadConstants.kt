/*
 * Intent action and extra key strings for download status and progress, each prefixed with the app
 * package name.
 */
package com.allalin.signage.managers

object DownloadConstants {
    const val ACTION_DOWNLOAD_STATUS = "com.allalin.signage.ACTION_DOWNLOAD_STATUS"
    const val ACTION_DOWNLOAD_PROGRESS = "com.allalin.signage.ACTION_DOWNLOAD_PROGRESS"
    const val EXTRA_URL = "com.allalin.signage.EXTRA_URL"
    const val EXTRA_PROGRESS = "com.allalin.signage.EXTRA_PROGRESS"
    const val EXTRA_STATUS = "com.allalin.signage.EXTRA_STATUS"

}
