/*
 * Holds shared values: content type codes, screen rotation angles in degrees, a table name and a
 * key, plus a lookup of the installed app's version name.
 */
package com.allalin.signage.managers

import android.content.Context
import android.content.pm.PackageManager

object Constants {
    val VIDEO_TYPE = 3
    val IMAGE_TYPE = 2
    val HTML_TYPE = 4
    const val ON_OFF_TIME_DATA_TABLE_NAME = "ON_OFF_TIME_DATA_TABLE_NAME"
    const val Ads = "Ads"

    const val Landscape_NoRotation = 0
    const val Portrait_90Degrees = 90
    const val Portrait_270Degrees = 270
    const val Portrait_180Degrees = 180

    @Throws(PackageManager.NameNotFoundException::class)
    fun getVersionName(context: Context): String? = context.packageManager.getPackageInfo(context.packageName, 0).versionName

}
