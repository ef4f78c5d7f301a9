/*
 * Reports facts about the device and install: a persistent device id, screen size in pixels and
 * density-scaled units, size and style classes as strings, install time and installer, and
 * telephony, notification and network state. Screen methods build on getScreenWidth and
 * getScreenHeight, which read the real display size in its current orientation. The portrait
 * helpers turn those into the shorter and longer side. The density is cached in the object after
 * the first call, and the device id is kept in default shared preferences.
 */
package com.allalin.articlelibrary.kits

import android.content.Context
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager
import androidx.ads.identifier.AdvertisingIdClient
import androidx.appcompat.R
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import com.allalin.articlelibrary.kits.core.TWXLogger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.UUID

object TWXDeviceKit {
    /**
     * Zero means not read yet; after the first getDensity call, that call's value is returned for
     * every later context.
     */
    private var density = 0f

    fun getUUID(c: Context): String? {
        val pref = PreferenceManager.getDefaultSharedPreferences(c)
        var uuid = pref.getString("uuid", "")
        // isEmpty covers both a missing key and an empty stored value, so the id is made once and
        // then reused until preferences are cleared.
        if (TextUtils.isEmpty(uuid)) {
            val editor = pref.edit()
            // The MD5 of the advertising id joined with the package name; a random UUID stands in
            // for the id where no advertising-id provider answers.
            val adId = try { AdvertisingIdClient.getAdvertisingIdInfo(c).get().id } catch (e: Exception) { UUID.randomUUID().toString() }
            uuid = md5(adId + c.packageName)
            editor.putString("uuid", uuid)
            // The install date is stored in epoch seconds, written only when the id is first made;
            // apply writes asynchronously.
            editor.putLong("install_date", System.currentTimeMillis() / 1000)
            editor.apply()
        }
        return uuid
    }

    private fun md5(input: String): String? {
        var res: String? = null
        try {
            val digest = MessageDigest.getInstance("MD5")
            val sb = StringBuilder()
            for (b in digest.digest(input.toByteArray())) {
                // Each of the 16 digest bytes becomes two uppercase hex digits, a negative byte
                // taking its unsigned value (-1 gives FF), and the 32 digits are then lowercased.
                // Null is returned if MD5 is unavailable.
                sb.append(String.format(Locale.ENGLISH, "%02X", b))
            }
            res = sb.toString().lowercase(Locale.getDefault())
        } catch (e: NoSuchAlgorithmException) {
            TWXLogger.error(e)
        }
        return res
    }

    fun getDensity(context: Context): Float {
        if (density == 0f)
            density = context.resources.displayMetrics.density
        return density
    }

    fun getScreenWidthPortraitAsScaledPixels(context: Context): Int {
        // The shorter side in pixels divided by density, truncated: 1080 x 1920 at density 2.625
        // gives 411 here and 731 from the height method. With no display both sides are 0, and so
        // is the result.
        return (Math.min(
            getScreenWidth(context),
            getScreenHeight(context)
        ) / getDensity(context)).toInt()
    }

    fun getScreenHeightPortraitAsScaledPixels(context: Context): Int {
        return (Math.max(
            getScreenWidth(context),
            getScreenHeight(context)
        ) / getDensity(context)).toInt()
    }

    private fun getScreenWidthPortrait(context: Context): Int {
        return Math.min(getScreenWidth(context), getScreenHeight(context))
    }

    private fun getScreenHeightPortrait(context: Context): Int {
        return Math.max(getScreenWidth(context), getScreenHeight(context))
    }


    fun getActionBarHeight(context: Context): Int {
        // Returned when the dimension lookup throws; if only the conversion throws, the
        // unconverted dimension is returned.
        var toolbarHeight = 64

        try {
            toolbarHeight = context.resources.getDimension(R.dimen.abc_action_bar_default_height_material).toInt()
            toolbarHeight = TWXPixelKit.deviceToScaledPixel(toolbarHeight, context)
        } catch (e: Exception) {
            TWXLogger.error(e)
        }
        return toolbarHeight
    }

    fun isPortrait(context: Context): Boolean {
        return context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    fun isTablet(context: Context): Boolean {
        return context.resources.getBoolean(com.allalin.articlelibrary.R.bool.isTablet)
    }

    fun isPhone(context: Context): Boolean {
        return !isTablet(context)
    }

    fun twxDeviceType(context: Context): String {
        val screenPortraitWidth: Int = getScreenWidthPortrait(context)
        val screenPortraitHeight = getScreenHeightPortrait(context)

        // Classes use raw portrait pixels. A tablet needs at least 800 by 1280 for android10. A
        // phone at 1080 x 2340 is phone_l, while 1080 x 1800 misses the 1920 height and falls to
        // phone_m; below 720 by 1280 is phone_s.
        return if (isTablet(context)) {
            if (screenPortraitWidth < 800 || screenPortraitHeight < 1280) {
                "android7"
            } else {
                "android10"
            }
        } else {
            if (screenPortraitWidth >= 1080 && screenPortraitHeight >= 1920) {
                "phone_l"
            } else if (screenPortraitWidth >= 720 && screenPortraitHeight >= 1280) {
                "phone_m"
            } else {
                "phone_s"
            }
        }
    }

    fun deviceModel(ctx: Context): String {
        // The infix and binds tighter than >=, so the masked size class is compared and large or
        // xlarge layouts give android-tablet. This check is separate from isTablet's resource
        // flag, so the two can disagree.
        return if (ctx.resources.getConfiguration().screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            "android-tablet"
        } else {
            "android-phone"
        }
    }

    fun deviceOrientation(ctx: Context): String {
        // Any orientation other than landscape, including undefined, reports portrait.
        return if (ctx.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            "landscape"
        } else {
            "portrait"
        }
    }

    fun getScreenHeight(context: Context): Int {
        // getRealMetrics gives the whole display, system bars included, in the current
        // orientation; 0 is returned when no display is found.
        getDisplay(context)?.let {
            val outMetrics: DisplayMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            it.getRealMetrics(outMetrics)
            return outMetrics.heightPixels
        } ?: run {
            return 0
        }
    }

    fun getScreenWidth(context: Context): Int {
        getDisplay(context)?.let {
            val outMetrics: DisplayMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            it.getRealMetrics(outMetrics)
            return outMetrics.widthPixels
        } ?: run {
            return 0
        }
    }

    /**
     * On R and later the context's own display is used. A context without one (such as the
     * application context) throws, and the display manager's default display is used instead.
     */
    private fun getDisplay(context: Context): Display? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.display
            } else {
                (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            }
        } catch (e: Exception) {
            (context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)?.getDisplay(Display.DEFAULT_DISPLAY)
        }
    }

    fun twxInstallDate(context: Context): String? {
        var result: String
        try {
            // firstInstallTime is in milliseconds; dividing by 1000 gives whole epoch seconds as a
            // string, or an empty string if the lookup fails.
            result = (context.packageManager.getPackageInfo(
                context.packageName,
                0
            ).firstInstallTime / 1000).toString()
        } catch (e: Exception) {
            result = ""
            TWXLogger.error("Failed to get install date", e)
        }
        return result
    }

    fun getDistributionInfo(context: Context): String? {
        // Never returns null: a null or empty installer name and any throwable all become an empty
        // string.
        return try {
            val res = installerPackageName(context)
            if (!res.isNullOrEmpty()) {
                res
            } else {
                ""
            }
        } catch (tr: Throwable) {
            ""
        }
    }

    private fun installerPackageName(context: Context): String? {
        val pn = context.packageName
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Read from the InstallSourceInfo.
            context.packageManager.getInstallSourceInfo(pn).installingPackageName
        } else {
            // Read from the InstallerPackageName.
            @Suppress("DEPRECATION")
            context.packageManager.getInstallerPackageName(pn)
        }
    }

    fun twxDeviceModel(): String {
        return "${Build.MANUFACTURER} ${Build.MODEL}"
    }

    fun isTelephonyEnabled(context: Context): Boolean {
        val telMgr = context
            .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Only a ready SIM counts; absent, locked or unknown states give false.
        return telMgr.simState == TelephonyManager.SIM_STATE_READY
    }

    fun isNotificationEnabled(context: Context): Boolean {
        val notificationMgrCompat = NotificationManagerCompat.from(context)
        return notificationMgrCompat.areNotificationsEnabled()
    }

    fun twixlUiStyle(context: Context): String? {
        // Only the night-yes flag gives dark; no and undefined both give light.
        return when (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> "dark"
            else -> "light"
        }
    }

    fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (connectivityManager != null) {
            @Suppress("DEPRECATION")
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (capabilities != null) {
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            }
        }
        return false
    }
}
