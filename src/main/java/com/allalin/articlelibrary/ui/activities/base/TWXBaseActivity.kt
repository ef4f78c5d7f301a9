/*
 * Serves as the shared base for reader screens. It holds the current collection, project and
 * content item, and ties window security, foreground, background and startup tasks to the activity
 * lifecycle. Toolbar buttons are built through TWXActivityKit, and each install call remembers the
 * menu in optionsMenu, which the tint-animation helpers later walk. Location requests from web
 * content wait per origin until the runtime permission result arrives, then are all answered
 * together. The web view listener turns page URLs into custom-variable reads and writes, and a
 * successful write reloads the project.
 */
package com.allalin.articlelibrary.ui.activities.base

import android.Manifest
import android.animation.ValueAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.ArrayMap
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.RoomExceptionListener
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXCustomVars
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDrawableKit
import com.allalin.articlelibrary.kits.TWXJavaScriptKit
import com.allalin.articlelibrary.kits.TWXTranslationKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.kits.core.TWXTasks
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXReaderApplication
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import com.allalin.pageslibrary.views.webview.TWXWebView

abstract class TWXBaseActivity : AppCompatActivity(), RoomExceptionListener, TWXWebView.TWXGeoPermissionListener, DrawerLayout.DrawerListener {

    /**
     * Set only from inside the module. A null project skips the secure-window flag and startup
     * tasks, and it falls back to the reader's default tint color.
     */
    var collection: TWXCollection? = null
        internal set
    var project: TWXProject? = null
        internal set
    var contentItem: TWXContentItem? = null
        internal set

    protected var optionsMenu: Menu? = null

    protected var actionBarTitle: String? = null
    internal var showBackButton = true
    protected var isDrawerOpen = false
        private set
    protected var isLoadingBackground = false

    /**
     * -1 means the table-of-contents size is not known yet, so installTocButton asks the database.
     * Any value above 1 installs the button directly, and 0 or 1 installs nothing.
     */
    internal var tocCount = -1
    protected var itemPageNumber = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Vertically centers every toolbar child that uses Toolbar.LayoutParams. Nothing is done
        // when the layout has no view with R.id.action_bar.
        val toolbar = findViewById<Toolbar>(R.id.action_bar)
        if (toolbar != null) {
            for (i in 0 until toolbar.childCount) {
                val v: View = toolbar.getChildAt(i)
                val layoutParams = v.layoutParams
                if (layoutParams is Toolbar.LayoutParams) {
                    layoutParams.gravity = Gravity.CENTER_VERTICAL
                }
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // Cleared here and set again in onPause when the project asks for it. FLAG_SECURE
        // therefore blocks screenshots and the recents preview only while the activity is not
        // resumed.
        if (project != null && project!!.blurWhenInBackground) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }

        val application = application

        // Foreground tasks are checked before stopping the timer that onPause started; that
        // timer's callback runs the background tasks.
        if (application is TWXReaderApplication) {
            if (application.wasInBackground) {
                TWXTasks.performEnterForegroundTasks(this, project)
            }
            application.stopActivityTransitionTimer()
        }

        if (project != null) {
            TWXTasks.performStartupTasks(this, project!!)
        }

        // Forces onCreateOptionsMenu to run on every resume, so subclasses reinstall their buttons
        // and optionsMenu is refreshed.
        invalidateOptionsMenu()
    }

    override fun onPause() {
        super.onPause()
        if (project != null && project!!.blurWhenInBackground) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }

        val application = application
        if (application is TWXReaderApplication) {
            application.startActivityTransitionTimer(object : TWXCallback {
                override fun callback() {
                    TWXTasks.performEnterBackgroundTasks(this@TWXBaseActivity)
                }
            })
        }
    }

    protected fun translate(messageId: Int): String {
        return TWXTranslationKit.translate(this, messageId)
    }

    protected fun showNavigationTools() {
        TWXActivityKit.showNavigationTools(this)
    }

    protected fun hideNavigationTools() {
        TWXActivityKit.hideNavigationTools(this)
    }

    protected open fun onPreDrawerOpen() {}

    protected open fun onPreDrawerClosed() {}

    protected open fun configureWithProject(project: TWXProject?, showBackButton: Boolean, title: String?) {
        TWXActivityKit.configureWithProject(this, supportActionBar, optionsMenu, project, showBackButton, title)
    }

    /**
     * Like every install method, it stores the menu for the tint helpers before delegating. A null
     * menu throws at the !! instead of being skipped.
     */
    protected fun installSettingsButton(menu: Menu?, project: TWXProject?) {
        optionsMenu = menu
        TWXActivityKit.installSettingsButton(menu!!, project)
    }

    fun installOfflineButton(menu: Menu?, project: TWXProject?, isOffline: Boolean?) {
        optionsMenu = menu
        TWXActivityKit.installOfflineButton(menu!!, project, isOffline!!)
    }

    fun installDownloadButton(menu: Menu?, project: TWXProject?) {
        optionsMenu = menu
        TWXActivityKit.installDownloadButton(menu!!, project)
    }

    protected fun installReloadButton(menu: Menu?, project: TWXProject?) {
        optionsMenu = menu
        TWXActivityKit.installReloadButton(menu!!, project)
    }

    protected fun installLoadingButton(menu: Menu?) {
        optionsMenu = menu
        TWXActivityKit.installLoadingButton(this, menu!!, null)
    }

    /**
     * The button is added only when the project allows social sharing, but the menu is remembered
     * either way.
     */
    protected fun installShareButton(menu: Menu?, project: TWXProject) {
        optionsMenu = menu
        if (project.allowSocialSharing) {
            TWXActivityKit.installShareButton(menu!!, project)
        }
    }

    /**
     * With tocCount at -1, the decision is passed to a database task. With a cached count, only
     * more than one entry shows the button; for example, 3 installs it and 1 does not.
     */
    protected fun installTocButton(menu: Menu?, collection: TWXCollection, project: TWXProject) {
        optionsMenu = menu
        if (tocCount == -1) {
            TWXDatabaseHelper.executeTask(
                this,
                InstallTocButtonCallback(
                    project,
                    collection,
                    this,
                    menu
                )
            )
        } else if (tocCount > 1) {
            TWXActivityKit.installTocButton(menu!!, project)
        }
    }

    fun installDebugButton(menu: Menu?, project: TWXProject?, active: Boolean) {
        optionsMenu = menu
        TWXActivityKit.installDebugButton(menu!!, project, active)
    }

    fun installCloseButton(menu: Menu?, project: TWXProject?) {
        optionsMenu = menu
        TWXActivityKit.installCloseButton(menu!!, project)
    }

    protected fun installMenuButton(menu: Menu?, project: TWXProject?) {
        optionsMenu = menu
        TWXActivityKit.installMenuButton(menu!!, project!!)
    }

    /**
     * Any exception from the default back handling is logged, and the activity is finished
     * instead.
     */
    override fun onBackPressed() {
        try {
            super.onBackPressed()
        } catch (e: Exception) {
            TWXLogger.error(e)
            finish()
        }
    }

    /**
     * Only the location request code is handled here. The first grant result decides for every
     * queued origin. Retain is false, so the WebView does not keep the decision.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == GEOPERMISSIONS_COARSE_LOCATION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted
                if (geoCallbacks != null) {
                    for ((key, value) in geoCallbacks!!) {
                        value!!.invoke(key, true, false)
                    }
                }

            } else {

                // Permission denied
                if (geoCallbacks != null) {
                    for ((key, value) in geoCallbacks!!) {
                        value!!.invoke(key, false, false)
                    }
                }

            }
            // Each waiting origin is answered once.
            geoCallbacks?.clear()
        }
    }

    /**
     * Created on the first request that has to wait for the user. It maps each web origin to its
     * pending WebView callback.
     */
    private var geoCallbacks: ArrayMap<String?, GeolocationPermissions.Callback?>? = null

    /**
     * When the permission is missing, a new system request starts on every call and the callback
     * is queued under its origin. A second call from the same origin replaces the earlier
     * callback. When the permission is already held, the origin is allowed at once without being
     * retained.
     */
    override fun geoPermissionListener(origin: String?, callback: GeolocationPermissions.Callback?) {
        if (checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                GEOPERMISSIONS_COARSE_LOCATION
            )
            if (geoCallbacks == null) {
                geoCallbacks = ArrayMap()
            }
            geoCallbacks!![origin] = callback

        } else {
            callback!!.invoke(origin, true, false)
        }
    }

    /**
     * The hook runs before the flag changes, so onPreDrawerOpen still sees the old isDrawerOpen
     * value.
     */
    override fun onDrawerOpened(drawerView: View) {
        onPreDrawerOpen()
        isDrawerOpen = true
    }

    override fun onDrawerClosed(drawerView: View) {
        onPreDrawerClosed()
        isDrawerOpen = false
    }

    /**
     * A menu item's checked state marks it as active. The tint is the reader default unless a
     * project supplies its own. For example, with items A, B and C all checked and viewId B, A and
     * C uncheck and fade to gray over 300 ms while B is untouched. Items already in the wanted
     * state are skipped, so repeated calls do not animate again. Nothing happens before an install
     * method has set optionsMenu.
     */
    protected fun menuItemEnableOnlyOne(viewId: Int) {
        var color = TWXReaderSettings.navBarTintColor()
        if (project != null) {
            color = TWXColorKit.parseColor(project!!.navBarTintColor)
        }

        if (optionsMenu != null) {
            for (i in 0 until optionsMenu!!.size()) {
                val menuItem = optionsMenu!!.getItem(i)
                if (menuItem.itemId != viewId && menuItem.isChecked) {
                    menuItem.isChecked = false
                    val colorAnimation = ValueAnimator.ofArgb(color, Color.GRAY)
                    colorAnimation.addUpdateListener { animator -> TWXDrawableKit.setTintColor(menuItem.icon, animator.animatedValue as Int) }
                    colorAnimation.duration = 300 // milliseconds
                    colorAnimation.start()
                } else if (menuItem.itemId == viewId && !menuItem.isChecked) {
                    menuItem.isChecked = true
                    val colorAnimation = ValueAnimator.ofArgb(Color.GRAY, color)
                    colorAnimation.addUpdateListener { animator -> TWXDrawableKit.setTintColor(menuItem.icon, animator.animatedValue as Int) }
                    colorAnimation.duration = 300 // milliseconds
                    colorAnimation.start()
                }
            }
        }

    }

    /**
     * Only unchecked items change. Each is checked again and fades from gray back to the tint
     * color.
     */
    protected fun menuItemEnableAllViewsAgain() {
        var color = TWXReaderSettings.navBarTintColor()
        if (project != null) {
            color = TWXColorKit.parseColor(project!!.navBarTintColor)
        }

        if (optionsMenu != null) {
            for (i in 0 until optionsMenu!!.size()) {
                val menuItem = optionsMenu!!.getItem(i)

                if (!menuItem.isChecked) {
                    menuItem.isChecked = true
                    val colorAnimation = ValueAnimator.ofArgb(Color.GRAY, color)
                    colorAnimation.addUpdateListener { animator -> TWXDrawableKit.setTintColor(menuItem.icon, animator.animatedValue as Int) }
                    colorAnimation.duration = 300 // milliseconds
                    colorAnimation.start()
                }
            }
        }

    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

    }

    /**
     * Idle replays the hook that matches the current flag. Any drag or settle while the drawer is
     * flagged closed calls onPreDrawerOpen, so an opening gesture can run that hook several times,
     * and subclass hooks must tolerate repeats.
     */
    override fun onDrawerStateChanged(newState: Int) {
        if (newState == DrawerLayout.STATE_IDLE) {
            if (isDrawerOpen) {
                onPreDrawerOpen()
            } else {
                onPreDrawerClosed()
            }
        } else {
            if (!isDrawerOpen) {
                onPreDrawerOpen()
            }
        }
    }

    /**
     * A null title is stored as an empty string, so actionBarTitle is never null after this call.
     */
    internal fun setOptionActionBar(showBackButton: Boolean, title: String?) {
        this.showBackButton = showBackButton
        if (title != null) {
            actionBarTitle = title
        } else {
            actionBarTitle = ""
        }
    }

    /**
     * Registered as a field initializer, which meets the rule that registration happen before the
     * activity is started. The result is ignored, and the launcher exists only to start the
     * project reload.
     */
    private val launcher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ActivityResultCallback { result: ActivityResult -> })

    companion object {
        // Shared by every instance of every subclass, since it lives in the companion object.
        var isReloadData: Boolean = false

        // Request code for the location permission asked on behalf of web content
        private const val GEOPERMISSIONS_COARSE_LOCATION = 120
    }

    /**
     * Exposes the activity to TWXWebView pages. Both callbacks need a non-null project; when it is
     * null, the !! throws inside the try and the error is only logged.
     */
    val twxWebviewListener: TWXWebViewListener = object : TWXWebViewListener {
        // Parses the page URL and hands it, the view and the project to TWXJavaScriptKit to answer
        // the read.
        override fun onGetCustomVars(url: String, view: WebView) {
            try {
                val uri = Uri.parse(url)
                TWXJavaScriptKit.runGetCustomVars(
                    this@TWXBaseActivity,
                    uri,
                    view,
                    project!!
                )
            } catch (e: Exception) {
                TWXLogger.error(e)
            }
        }

        // Stores the variables carried in the URL for the current project id. Only after that
        // succeeds does it reload the project through the activity-result launcher.
        override fun onSetCustomVars(url: String) {
            try {
                val instance: TWXCustomVars = TWXCustomVars.getInstance()
                val uri = Uri.parse(url)
                instance.process(this@TWXBaseActivity, uri, project!!.id)
            } catch (e: Exception) {
                // Nothing was stored, so the project is not reloaded.
                TWXLogger.error(e)
                return
            }

            TWXNavigator.reloadProject(
                project,
                false,
                true,
                this@TWXBaseActivity,
                launcher
            )
        }
    }
}
