/*
 * Lifecycle hooks that share two fields: started gates the one-time initialisation, and
 * sessionProject records whether an analytics session is open. Foreground calls do nothing until
 * startup has run. Session start and stop are paired, so a repeated foreground call keeps the open
 * session, and a background call with no session only flushes. All public methods synchronize on
 * the object, so the timer thread and the main thread do not interleave.
 */
package com.allalin.articlelibrary.kits.core

import android.app.Activity
import android.content.Context
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXCrashKit
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.twixlreader.shared.kits.TWXFirebaseKit

/**
 * App-process tasks: start-up once per process, analytics session start/stop on entering the
 * foreground/background, and shutdown.
 */
object TWXTasks {
    private var started = false
    private var sessionProject: TWXProject? = null

    /** Runs on every resume; the work happens once per process. */
    @Synchronized
    fun performStartupTasks(activity: Activity, project: TWXProject) {
        if (started) return
        // started is set before the work, so if a step below throws, the next resume does not
        // retry.
        started = true
        val context = activity.applicationContext
        TWXReaderSettings.init(context)
        TWXDebugKit.init(context)
        // A failure to set up crash reporting is logged, and the remaining start-up steps still
        // run.
        try {
            TWXCrashKit.setUpMsAppCenterCrash(activity.application)
        } catch (e: Throwable) {
            TWXLogger.error("Crash reporting not started", e)
        }
        TWXCrashKit.performStartupTasks(context)
        TWXFirebaseKit.performStartupTasks(context)
        startSession(context, project)
    }

    /** Back from the background (also the very first resume): a new analytics session. */
    @Synchronized
    fun performEnterForegroundTasks(activity: Activity, project: TWXProject?) {
        if (started && project != null) startSession(activity.applicationContext, project)
    }

    /** Runs on the App's timer thread 2 s after the last screen paused: sends waiting events, ends the session. */
    @Synchronized
    fun performEnterBackgroundTasks(activity: Activity) {
        val context = activity.applicationContext
        try {
            TWXAnalyticsService.getInstance(context)?.flush()
        } catch (e: Exception) {
            TWXLogger.error("Failed to send analytics", e)
        }
        stopSession(context)
    }

    @Synchronized
    fun performShutdownTasks(context: Context) {
        stopSession(context.applicationContext ?: context)
        // The reset lets a later performStartupTasks initialise again.
        started = false
    }

    private fun startSession(context: Context, project: TWXProject) {
        // An open session is kept, and the project of a later call is ignored.
        if (sessionProject != null) return
        try {
            TWXNewAnalyticsService.getInstance(context)?.startSessionForProject(project)
            // This is recorded only after the start call returns, so a thrown failure leaves no
            // session and the next call tries again.
            sessionProject = project
        } catch (e: Exception) {
            TWXLogger.error("Failed to start analytics session", e)
        }
    }

    private fun stopSession(context: Context) {
        if (sessionProject == null) return
        // Cleared before the stop call, so a failing stop is not repeated.
        sessionProject = null
        try {
            TWXNewAnalyticsService.getInstance(context)?.stopSessionForProject()
        } catch (e: Exception) {
            TWXLogger.error("Failed to stop analytics session", e)
        }
    }
}
