/*
 * Sets up App Center crash reporting and builds the text attached to each crash report.
 * performStartupTasks keeps the context that generateErrorProperties needs for its app, device id
 * and screen lines; until it has run, those lines are left out. setUpMsAppCenterCrash installs the
 * listener, then starts App Center. Through that listener each report gets the reader's version
 * and build, the properties block and current log text as attachments, and its id stored in
 * msAppCenterErrorReportId.
 */
package com.allalin.articlelibrary.kits

import android.app.Application
import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.crashes.AbstractCrashesListener
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog
import com.microsoft.appcenter.crashes.model.ErrorReport
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.core.TWXLogger
import java.util.Locale

object TWXCrashKit {
    /**
     * Set in onBeforeSending to the id of the report being sent; null until a report is sent in
     * this process.
     */
    var msAppCenterErrorReportId: String? = null
    /**
     * Null until performStartupTasks runs, and every context-dependent line of
     * generateErrorProperties is skipped while it is null.
     */
    private var appContext: Context? = null

    fun performStartupTasks(context: Context) {
        appContext = context
        TWXDebugKit.isDeveloperMode()
    }


    fun setUpMsAppCenterCrash(application: Application) {
        // The listener is set before App Center starts, so it is in place as soon as Crashes
        // begins handling reports.
        Crashes.setListener(getCrashesListener());
        AppCenter.start(application, "<APP_CENTER_APP_SECRET>", Crashes::class.java);
        AppCenter.setUserId(TWXReaderSettings.applicationId());
        Crashes.setEnabled(true);
    }

    private fun getCrashesListener(): AbstractCrashesListener {
        return object : AbstractCrashesListener() {
            override fun onBeforeSending(report: ErrorReport?) {
                // The device's version and build on the report are replaced with the reader's own
                // values before the report leaves.
                report!!.device.appVersion = TWXReaderSettings.twixlVersion();
                report.device.appBuild = TWXReaderSettings.twixlBuild();
                msAppCenterErrorReportId = report.id;
                TWXLogger.info("MS App Center before sending: Report ID: ${report.id} App Version: ${report.device.appVersion} App Build: ${report.device.appBuild}");
            }

            /**
             * Each report gets two attachments: the properties block as text, and the whole
             * current log as bytes named LogFile.txt with a text/html content type. Version and
             * build are set here too, skipping a null report or device.
             */
            override fun getErrorAttachments(report: ErrorReport?): Iterable<ErrorAttachmentLog> {
                val errorProperties = ErrorAttachmentLog.attachmentWithText(generateErrorProperties(), "Properties");
                val logLogFileContent = ErrorAttachmentLog.attachmentWithBinary(
                    TWXLogger.getLogText().toByteArray(),
                    "LogFile.txt", "text/html"
                );
                report?.device?.appVersion = TWXReaderSettings.twixlVersion();
                report?.device?.appBuild = TWXReaderSettings.twixlBuild();
                return listOf(errorProperties, logLogFileContent);
            }
        };
    }

    fun generateMSAppCenterCrash() {
        // Always throws, so the uncaught exception reaches the crash reporter as a test crash.
        throw RuntimeException("This is a test crash");
    }

    fun generateErrorProperties(): String {
        // Project id, build type and environment lines appear only when non-empty. String.format
        // uses the default locale, so the density's decimal separator follows it: 2.625 prints as
        // 2.63 or 2,63.
        var log = String.format("================================================================================") + "\n";
        if (!TextUtils.isEmpty(TWXReaderSettings.applicationId())) {
            log += String.format("   Project ID: %s", TWXReaderSettings.applicationId()) + "\n";
        }
        appContext?.let { context ->
            log += String.format("   App Display Name: %s", TWXReaderSettings.fullAppName(context)) + "\n";
            log += String.format("   App Identifier: %s", TWXReaderSettings.appIdentifier(context)) + "\n";
        }
        log += String.format("   Twixl Publisher: %s (%s)",
            TWXReaderSettings.twixlVersion(), TWXReaderSettings.twixlBuild()) + "\n";
        log += String.format("   Android Version: %s", TWXReaderSettings.androidVersion()) + "\n";
        if (!TextUtils.isEmpty(TWXReaderSettings.appBuildType())) {
            log += String.format("   Build Type: %s", TWXReaderSettings.appBuildType()) + "\n";
        }
        if (!TextUtils.isEmpty(TWXReaderSettings.environment())) {
            log += String.format("   Environment: %s", TWXReaderSettings.environment()) + "\n";
        }
        log += String.format("   Reviewer Mode: %s", TWXReaderSettings.isReviewerMode()) + "\n";
        log += String.format("   Scanned App: %s", TWXReaderSettings.isScannedApp()) + "\n";
        log += String.format("================================================================================") + "\n";
        appContext?.let { context ->
            log += String.format("   Device UUID: %s", TWXDeviceKit.getUUID(context)) + "\n";
        }
        log += String.format("   Device Model: %s | %s", Build.MANUFACTURER, Build.MODEL) + "\n";
        // Portrait sides in scaled units, e.g. 1080 x 1920 px at density 2.625 gives 411 x 731.
        appContext?.let { context ->
            log += String.format(
                "   Screen Size: %d x %d sp",
                TWXDeviceKit.getScreenWidthPortraitAsScaledPixels(context),
                TWXDeviceKit.getScreenHeightPortraitAsScaledPixels(context)
            ) + "\n";
            log += String.format("   Screen Density: %.2f", TWXPixelKit.getDensity(context)) + "\n";
        }
        log += String.format("   Device Language: %s", Locale.getDefault().language) + "\n";
        return log;
    }

}
