package com.allalin.articlelibrary.ui

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.kits.core.TWXTasks
import com.allalin.pdflibrary.handler.TWXPicassoHandler
import java.util.Timer
import java.util.TimerTask

/**
 * Used to estimate if a user enters or leaves the app using a 2 second timeout: if no activity
 * transition stops the timer within that time, the app is considered to be in the background.
 */

class TWXReaderApplication : MultiDexApplication() {
    private var mActivityTransitionTimer: Timer? = null
    private var mActivityTransitionTimerTask: TimerTask? = null
    /**
     * Starts true, so the first activity counts as a return from the background.
     */
    var wasInBackground: Boolean = true
        private set

    /**
     * If stopActivityTransitionTimer is not called within 2000 ms, the flag becomes true. The
     * callback then runs on the Timer's own thread, not the main thread.
     */
    fun startActivityTransitionTimer(callback: TWXCallback?) {
        // Each call replaces the fields, so only the latest timer can be cancelled by
        // stopActivityTransitionTimer.
        this.mActivityTransitionTimer = Timer()
        this.mActivityTransitionTimerTask = object : TimerTask() {
            override fun run() {
                wasInBackground = true
                callback?.callback()
            }
        }

        this.mActivityTransitionTimer!!.schedule(this.mActivityTransitionTimerTask, 2000L)
    }

    /**
     * Works when no timer was started, and always marks the app as in the foreground.
     */
    fun stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask!!.cancel()
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer!!.cancel()
        }

        this.wasInBackground = false
    }

    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    /**
     * Android calls onTerminate only in emulated processes, never on production devices.
     */
    override fun onTerminate() {
        super.onTerminate()
        TWXPicassoHandler.getInstance(this)!!.destroyLast()
        TWXDatabaseHelper.closeDatabase()
        TWXTasks.performShutdownTasks(this)
    }

    override fun registerActivityLifecycleCallbacks(callback: Application.ActivityLifecycleCallbacks) {
        // Skip lifecycle callbacks registered by Google measurement classes
        if (!callback.javaClass.name.startsWith("com.google.android.gms.measurement.")) {
            super.registerActivityLifecycleCallbacks(callback)
        }
    }
}
