package com.allalin.articlelibrary.ui

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService

/**
 * Class is called once a sharing option is clicked (facebook, twitter, email, etc). This is used for
 * only analytics purposes.
 */
class ApplicationSelectorReceiver : BroadcastReceiver() {
    /**
     * The extra that is the ComponentName of the picked app is tracked as one share event; other
     * extras are passed over.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.extras != null) {
            val keys = intent.extras!!.keySet()
            for (key in keys) {
                val componentName = intent.extras!!.get(key) as? ComponentName ?: continue
                try {
                    val pm = context.packageManager
                    val ai = pm.getApplicationInfo(componentName.packageName, PackageManager.GET_META_DATA)

                    val applicationName = pm.getApplicationLabel(ai)
                    TWXNewAnalyticsService.getInstance(context)?.trackSocialShare(
                        applicationName as String
                    )
                } catch (ae: PackageManager.NameNotFoundException) {
                    TWXNewAnalyticsService.getInstance(context)?.trackSocialShare(
                        componentName.packageName
                    )
                } catch (e: Exception) {
                    TWXLogger.error("Unable to track social share: " + e.message)
                }
            }
        }
    }
}
