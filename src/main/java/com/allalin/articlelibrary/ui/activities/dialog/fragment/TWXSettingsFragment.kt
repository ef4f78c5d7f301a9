/*
 * Builds a column of action buttons and chooses between sign in and sign out from whether the
 * project supports entitlements and holds a token. Registering a test device calls the server,
 * except in a scanned app. Sign out reports to both analytics services, clears the stored token on
 * a database task, then clears the token on the in-memory project and closes.
 */
package com.allalin.articlelibrary.ui.activities.dialog.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.retrofit.calls.RegisterCalls
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.ui.LogoutRoomCallback
import com.allalin.articlelibrary.ui.RegisterTestDeviceRetroCallback
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.activities.dialog.button
import com.allalin.articlelibrary.ui.activities.dialog.column
import com.allalin.articlelibrary.ui.activities.dialog.finishWith
import com.allalin.articlelibrary.ui.activities.dialog.restorePurchases
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService

/** Project settings: register as test device, restore purchases, entitlement sign in / sign out. */
class TWXSettingsFragment : TWXBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val activity = requireActivity()
        activity.setTitle(R.string.settings_title)
        val col = column()
        col.button(R.string.settings_register_test_device_title) { registerTestDevice() }
        // A successful restore closes with MESSAGE 1 and no REQUEST_CODE.
        col.button(R.string.restore_previous_purchases) { restorePurchases { activity.finishWith(null, 1) } }
        // Copied into a local val so the null check smart-casts inside the branches below.
        val project = project
        if (project?.supportsEntitlements() == true) {
            // Only one of the two buttons appears, and neither appears without entitlement
            // support; sign in passes a copy of these arguments on.
            if (project.hasEntitlementToken()) col.button(R.string.sign_out) { signOut() }
            else col.button(R.string.sign_in) { switcher?.switchTo(TWXSignInFragment().apply { arguments = Bundle(this@TWXSettingsFragment.requireArguments()) }) }
        }
        return col.parent as View
    }

    private fun registerTestDevice() {
        val activity = requireActivity()
        val project = project ?: return
        // A scanned app gets a message and sends no request.
        if (TWXReaderSettings.isScannedApp()) {
            TWXAlerter.showMessage(R.string.settings_register_test_device_title, R.string.settings_unable_to_register_test_device, R.string.ok, activity, null)
            return
        }
        // The server's answer is handled by RegisterTestDeviceRetroCallback.
        RegisterCalls.registerTestDevice(activity, project, RegisterTestDeviceRetroCallback(activity))
    }

    /** Clears the entitlement token, then closes with MESSAGE 1 so the caller reloads. */
    private fun signOut() {
        val activity = requireActivity()
        val project = project ?: return
        // The analytics calls run before the token is cleared on the database task and on the
        // project.
        TWXAnalyticsService.getInstance(activity)?.signoutFromProject(project)
        TWXNewAnalyticsService.getInstance(activity)?.trackEntitlementLogout(project)
        TWXNewAnalyticsService.getInstance(activity)?.stopSessionForProject()
        TWXDatabaseHelper.executeTask(activity, object : RoomCallback<Any?> {
            override fun executeQuery(database: TWXDatabase): Any? {
                // The stored token is cleared on the task's side; nothing is returned, so the
                // result is null.
                LogoutRoomCallback.clearToken(database, project)
                return null
            }

            override fun onResult(result: Any?) {
                // The in-memory token is cleared only after the stored one, so both agree by the
                // time the screen closes.
                project.entitlementToken = null
                activity.finishWith(null, 1)
            }
        })
    }
}
