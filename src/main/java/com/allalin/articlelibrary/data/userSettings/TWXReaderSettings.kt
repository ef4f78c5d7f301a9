/*
 * A process-wide settings object. init must run before appBuildType can answer, and before
 * apiBaseUrl and projectId hold resource values, unless they were assigned earlier. The other
 * methods report app, package and device details, default nav bar colours and free storage.
 */
package com.allalin.articlelibrary.data.userSettings

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.Build
import android.os.StatFs
import com.allalin.articlelibrary.R

/**
 * Build and app configuration. [init] loads the server base URL and the project id from the string
 * resources `twx_api_base_url` / `twx_application_id` unless they were already set (tests and the
 * start screen may assign them).
 */
object TWXReaderSettings {
    private const val TWIXL_VERSION = "1.0"
    private const val TWIXL_BUILD = "1"

    /** Server base URL, ends in "/". */
    var apiBaseUrl: String = ""
    var projectId: String? = null
    private var appContext: Context? = null

    fun init(context: Context) {
        // Keeps the application context, so the stored reference does not hold on to an activity.
        val app = context.applicationContext ?: context
        // Only the first init stores a context; later calls with other contexts leave it
        // unchanged.
        if (appContext == null) appContext = app
        // Each value is read from resources only while it is still unset, so an earlier assignment
        // wins and repeated init calls change nothing.
        if (apiBaseUrl.isEmpty()) apiBaseUrl = app.getString(R.string.twx_api_base_url)
        if (projectId == null) projectId = app.getString(R.string.twx_application_id)
    }

    fun applicationId(): String? = projectId

    fun appIdentifier(context: Context): String = context.packageName

    fun appVersion(context: Context): String = try {
        // versionName can be null; both that and a failed package lookup give "1.0".
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"
    } catch (e: Exception) {
        "1.0"
    }

    fun fullAppName(context: Context): String? = context.applicationInfo.loadLabel(context.packageManager).toString()

    fun twixlVersion(): String? = TWIXL_VERSION

    fun twixlBuild(): String? = TWIXL_BUILD

    /**
     * For example, "14 (API 34)".
     */
    fun androidVersion(): String? = "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

    /** "debug" or "release" from the app's debuggable flag; null before [init]. */
    fun appBuildType(): String? = appContext?.let {
        if (it.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) "debug" else "release"
    }

    /** The server the app talks to. */
    fun environment(): String? = apiBaseUrl.ifEmpty { null }

    fun isReviewerMode(): Boolean = false

    fun isScannedApp(): Boolean = false

    /** Default colour of the nav bar's title and icons. */
    fun navBarTintColor(): Int = Color.parseColor("#FF333333")

    fun navBarForegroundColor(): Int = navBarTintColor()

    fun navBarBackgroundColor(): Int = Color.WHITE

    /** Free bytes on the volume of the app's files dir (downloads go there); 0 when unknown. */
    fun maxFreeSpace(context: Context?): Long = try {
        // StatFs throws on an unusable path, and the catch turns that into 0.
        if (context == null) 0 else StatFs(context.filesDir.absolutePath).availableBytes
    } catch (e: Exception) {
        0
    }
}
