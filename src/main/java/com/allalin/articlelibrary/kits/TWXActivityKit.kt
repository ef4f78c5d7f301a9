/*
 * Helpers for the reader screens' action bar and their result protocol. configureWithProject
 * paints the bar and tints the title, up arrow and any existing menu icons with the same colour.
 * Each install method adds one always-visible button through addButton, which first removes an
 * item with the same id, so the methods can run on every menu rebuild. onOptionsItemSelected maps
 * the ids back to actions, and the finishWith methods end a screen with RESULT_OK and extras that
 * the launching screen reads through its ActivityResultLauncher.
 */
package com.allalin.articlelibrary.kits

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXMenuItemsClickListener

/**
 * Action bar set-up, menu buttons and the result conventions of the reader screens.
 * Menu ids: 1 share, 2 TOC, 4 debug, 5 offline, 6 hamburger, 10 settings, 11 reload, 12 download,
 * 13 loading, 14 close.
 */
object TWXActivityKit {
    /**
     * Each id is also passed as the order value in addButton, so the buttons are sorted by id,
     * lowest first.
     */
    const val ID_SHARE = 1
    const val ID_TOC = 2
    const val ID_DEBUG = 4
    const val ID_OFFLINE = 5
    const val ID_MENU = 6
    const val ID_SETTINGS = 10
    const val ID_RELOAD = 11
    const val ID_DOWNLOAD = 12
    const val ID_LOADING = 13
    const val ID_CLOSE = 14

    /**
     * These are the extra keys of the result Intents built below; the receiving screen must read
     * the same strings.
     */
    const val EXTRA_MESSAGE = "com.allalin.twixlreader.MESSAGE"
    const val EXTRA_COLLECTION = "com.allalin.twixlreader.COLLECTION"
    const val EXTRA_NUMBERS_OF_BACK = "com.allalin.twixlreader.MESSAGE_NUMBERS_OF_BACK"

    fun showNavigationTools(activity: AppCompatActivity) {
        activity.supportActionBar?.show()
    }

    fun hideNavigationTools(activity: AppCompatActivity) {
        activity.supportActionBar?.hide()
    }

    /** Tint of the bar's title, up arrow and icons: the project's colour, else the reader default. */
    private fun tintColor(project: TWXProject?): Int =
        if (project?.navBarTintColor.isNullOrEmpty()) TWXReaderSettings.navBarTintColor()
        else TWXColorKit.parseColor(project!!.navBarTintColor)

    /**
     * A null actionBar or menu is skipped. The title is always replaced, by an empty string when
     * null, and wrapped in a ForegroundColorSpan over its full length so it takes the tint colour.
     * The arrow drawable is only set when showBackButton is true.
     */
    fun configureWithProject(activity: AppCompatActivity, actionBar: ActionBar?, menu: Menu?, project: TWXProject?, showBackButton: Boolean, title: String?) {
        val color = tintColor(project)
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(ColorDrawable(TWXReaderSettings.navBarBackgroundColor()))
            val text = SpannableString(title ?: "")
            text.setSpan(ForegroundColorSpan(color), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            actionBar.title = text
            actionBar.setDisplayHomeAsUpEnabled(showBackButton)
            actionBar.setHomeButtonEnabled(showBackButton)
            if (showBackButton) {
                // mutate() gives this drawable its own state, so tinting it leaves other uses of
                // the same resource unchanged.
                ContextCompat.getDrawable(activity, R.drawable.ic_arrow_back)?.mutate()?.let {
                    TWXDrawableKit.setTintColor(it, color)
                    actionBar.setHomeAsUpIndicator(it)
                }
            }
        }
        // As in addButton, menu icons are only recoloured when the project has its own tint; the
        // reader default never touches them.
        if (menu != null && !project?.navBarTintColor.isNullOrEmpty()) {
            for (i in 0 until menu.size()) TWXDrawableKit.setTintColor(menu.getItem(i).icon, color)
        }
    }

    /**
     * Removing first makes installing idempotent: two calls leave one item with this id. The item
     * is returned so callers such as installDebugButton can adjust it further.
     */
    private fun addButton(menu: Menu, id: Int, titleId: Int, iconId: Int, project: TWXProject?): MenuItem {
        menu.removeItem(id)
        val item = menu.add(Menu.NONE, id, id, titleId)
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        item.isChecked = true
        item.setIcon(iconId)
        item.icon = item.icon?.mutate()
        // The icons keep their own colours unless the project sets a nav bar tint.
        if (!project?.navBarTintColor.isNullOrEmpty()) TWXDrawableKit.setTintColor(item.icon, tintColor(project))
        return item
    }

    fun installSettingsButton(menu: Menu, project: TWXProject?) {
        addButton(menu, ID_SETTINGS, R.string.twx_menu_settings, R.drawable.twx_btn_settings, project)
    }

    fun installOfflineButton(menu: Menu, project: TWXProject?, isOffline: Boolean) {
        addButton(menu, ID_OFFLINE, R.string.twx_menu_offline,
            if (isOffline) R.drawable.twx_btn_offline_on else R.drawable.twx_btn_offline_off, project)
    }

    fun installDownloadButton(menu: Menu, project: TWXProject?) {
        addButton(menu, ID_DOWNLOAD, R.string.twx_menu_download, R.drawable.twx_btn_download, project)
    }

    fun installReloadButton(menu: Menu, project: TWXProject?) {
        addButton(menu, ID_RELOAD, R.string.twx_menu_reload, R.drawable.twx_btn_reload, project)
    }

    /**
     * Unlike the other buttons, this one's action view is an indeterminate small ProgressBar, so a
     * spinner is shown instead of an icon. It never takes the project tint; only a non-null tint
     * colours it.
     */
    fun installLoadingButton(activity: Activity, menu: Menu, tint: Int? = null) {
        menu.removeItem(ID_LOADING)
        val item = menu.add(Menu.NONE, ID_LOADING, ID_LOADING, R.string.twx_menu_loading)
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        val spinner = ProgressBar(activity, null, android.R.attr.progressBarStyleSmall)
        spinner.isIndeterminate = true
        if (tint != null) spinner.indeterminateTintList = ColorStateList.valueOf(tint)
        item.actionView = spinner
    }

    fun installShareButton(menu: Menu, project: TWXProject) {
        addButton(menu, ID_SHARE, R.string.twx_menu_share, R.drawable.twx_btn_share, project)
    }

    fun installTocButton(menu: Menu, project: TWXProject) {
        addButton(menu, ID_TOC, R.string.twx_menu_toc, R.drawable.twx_btn_toc, project)
    }

    fun installDebugButton(menu: Menu, project: TWXProject?, active: Boolean) {
        val item = addButton(menu, ID_DEBUG, R.string.twx_menu_debug, R.drawable.twx_btn_debug, project)
        // An inactive button is dimmed to alpha 110 of 255. Only this item changes, because
        // addButton mutated its icon.
        item.icon?.alpha = if (active) 255 else 110
    }

    fun installCloseButton(menu: Menu, project: TWXProject?) {
        addButton(menu, ID_CLOSE, R.string.twx_menu_close, R.drawable.twx_btn_close, project)
    }

    fun installMenuButton(menu: Menu, project: TWXProject) {
        addButton(menu, ID_MENU, R.string.twx_menu_menu, R.drawable.twx_btn_menu, project)
    }

    /**
     * overridePendingTransition applies to the start or finish that has just been requested, so
     * call it right after one.
     */
    fun configureTransitions(activity: Activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Returns true when the id was handled, false otherwise, so the caller can pass the item on;
     * share, debug, offline, menu, download and loading fall through to false.
     */
    fun onOptionsItemSelected(
        activity: Activity, launcher: ActivityResultLauncher<Intent>, listener: TWXMenuItemsClickListener, item: MenuItem,
        project: TWXProject?, collection: TWXCollection?, contentItem: TWXContentItem?
    ): Boolean {
        when (item.itemId) {
            // The up arrow acts like the system back button.
            android.R.id.home -> activity.onBackPressed()
            ID_SETTINGS -> TWXNavigator.navigateToSettingsForProject(project, collection, contentItem, activity, launcher)
            ID_RELOAD -> listener.forceFullReloadWithHUD(launcher)
            ID_TOC -> listener.onDetailPageToggleTOC()
            ID_CLOSE -> activity.finish()
            else -> return false
        }
        return true
    }

    fun finishWithMessage(message: Int, activity: Activity) {
        finishWithMessage(message, activity, null, null)
    }

    /**
     * Extras are only added when non-null. REQUEST_CODE and contentItem use literal keys, and
     * readers must match them. setResult comes before finish so the result reaches the launcher.
     */
    fun finishWithMessage(message: Int, activity: Activity, collection: TWXCollection?, contentItem: TWXContentItem?, requestCode: Int? = null) {
        val intent = Intent().putExtra(EXTRA_MESSAGE, message)
        if (requestCode != null) intent.putExtra("REQUEST_CODE", requestCode)
        if (collection != null) intent.putExtra(EXTRA_COLLECTION, collection)
        if (contentItem != null) intent.putExtra("contentItem", contentItem)
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }

    /**
     * Errors also return RESULT_OK; callers tell them apart by the "error" extra, which may hold
     * null.
     */
    fun finishWithError(message: String?, activity: Activity) {
        activity.setResult(Activity.RESULT_OK, Intent().putExtra("error", message))
        activity.finish()
    }

    /**
     * The result carries message 8 and the level count under EXTRA_NUMBERS_OF_BACK; the receiver
     * decides what to do with the count.
     */
    fun finishWithNavigateUp(activity: Activity, levels: Int) {
        activity.setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_MESSAGE, 8).putExtra(EXTRA_NUMBERS_OF_BACK, levels))
        activity.finish()
    }

    /**
     * With a focused view, the keyboard is requested for that view; otherwise the input method is
     * toggled with SHOW_FORCED. When no InputMethodManager is available, both paths do nothing.
     */
    fun showKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
        val view = activity.currentFocus
        if (view != null) imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        else imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    /** Holds a screen's back behaviour so it can be passed around and run later. */
    class GoBackContainer(private val callback: TWXCallback) {
        fun goBack(activity: Activity) {
            callback.callback()
        }
    }
}
