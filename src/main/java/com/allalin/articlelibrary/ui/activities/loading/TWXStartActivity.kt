/*
 * Builds a progress, message and retry column in code and runs one of three paths chosen by the
 * intent extras. start reads the stored project and root, fetches the project from the server,
 * reads the database again and opens the root; if the fetch fails it falls back to the stored
 * copy. reload fetches once and returns a result. load works through a database task, and fetch
 * calls back on the main thread with an HTTP code or -1.
 */
package com.allalin.articlelibrary.ui.activities.loading

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity

/**
 * Launcher screen. No extras: fetches the project and opens its root collection (the stored copy
 * when offline). "reload" = true: re-fetches the project and returns MESSAGE 9. "error": shows
 * that message only.
 */
class TWXStartActivity : TWXBaseActivity() {

    /**
     * These views are created in onCreate before any path runs; showMessage and every path rely on
     * them being set.
     */
    private lateinit var message: TextView
    private lateinit var progress: ProgressBar
    private lateinit var retry: Button
    /**
     * The launcher for the collection screen; its result callback does nothing.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialized first, because start and reload read applicationId() from these settings.
        TWXReaderSettings.init(this)
        // 24dp in pixels; for example, density 3.0 gives 72.
        val padding = (24 * resources.displayMetrics.density).toInt()
        progress = ProgressBar(this)
        message = TextView(this).apply { gravity = Gravity.CENTER; setPadding(padding, padding, padding, padding) }
        // Retry reruns the full start path.
        retry = Button(this).apply { setText(R.string.retry_button); setOnClickListener { start() } }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(progress)
            addView(message)
            addView(retry)
        })
        // "error" wins over "reload"; with neither extra, start runs.
        when {
            intent.hasExtra("error") -> showMessage(intent.getStringExtra("error"), false)
            intent.getBooleanExtra("reload", false) -> reload()
            else -> start()
        }
    }

    private fun start() {
        // Clears earlier text and hides retry before a new attempt.
        showMessage(null, false)
        progress.visibility = View.VISIBLE
        // Without a stored application id, an empty id is used.
        val id = TWXReaderSettings.applicationId() ?: ""
        // The stored copy is read first, so its token goes with the request and it can be opened
        // if the fetch fails.
        load(id) { stored, storedRoot ->
            fetch(id, stored?.entitlementToken) { code, error ->
                when {
                    // After a 200, the database is read again to pick up what the fetch stored.
                    code == 200 -> load(id) { project, root ->
                        if (project != null && root != null) open(project, root) else showMessage(getString(R.string.error_view_nothing_here), true)
                    }
                    // Any other code, or a failure, opens the stored copy when both the project
                    // and its root exist.
                    stored != null && storedRoot != null -> open(stored, storedRoot)
                    else -> {
                        val text = error ?: "HTTP $code"
                        // Retry is offered unless the text contains "Invalid app key", ignoring
                        // case; for example, "HTTP 500" can be retried.
                        showMessage(text, !text.contains("Invalid app key", true))
                    }
                }
            }
        }
    }

    private fun reload() {
        // An optional parcelled project supplies the id and a fallback token.
        val project: TWXProject? = intent.getParcelableExtra("project")
        // With hud set to false the spinner is INVISIBLE, not GONE, so it keeps its space.
        progress.visibility = if (intent.getBooleanExtra("hud", true)) View.VISIBLE else View.INVISIBLE
        // Reload never offers retry; it always ends by returning a result.
        retry.visibility = View.GONE
        // The id comes from the passed project, then the stored application id, then an empty
        // string.
        val id = project?.id ?: TWXReaderSettings.applicationId() ?: ""
        load(id) { stored, _ ->
            fetch(id, stored?.entitlementToken ?: project?.entitlementToken) { code, error ->
                val data = Intent().putExtra(TWXActivityKit.EXTRA_MESSAGE, 9)
                // Only a failure (code -1) adds "error"; any HTTP code, even an error code,
                // returns plain MESSAGE 9 with RESULT_OK.
                if (code < 0) data.putExtra("error", error)
                setResult(RESULT_OK, data)
                finish()
            }
        }
    }

    private fun open(project: TWXProject, root: TWXCollection) {
        TWXNavigator.navigateToViewControllerForCollection(root, null, project, this, false, 0, launcher)
        // Finishing after the launch keeps this screen out of the back stack, so back from the
        // collection does not return here.
        finish()
    }

    /** Reads the stored project [id] and its root collection. */
    private fun load(id: String, then: (TWXProject?, TWXCollection?) -> Unit) {
        TWXDatabaseHelper.executeTask(this, object : RoomCallback<Any?> {
            // Fields of the callback object carry the values from the query to onResult.
            private var project: TWXProject? = null
            private var root: TWXCollection? = null

            override fun executeQuery(database: TWXDatabase): Any? {
                project = database.projectsDao()!!.getProjectById(id)
                // The root is looked up only for an existing project, so a missing project gives
                // (null, null).
                if (project != null) root = database.collectionsDao()!!.getRoot(id)
                return null
            }

            override fun onResult(result: Any?) = then(project, root)
        })
    }

    /** Fetches and stores the project; [done] gets the HTTP code (-1 on failure) on the main thread. */
    private fun fetch(id: String, token: String?, done: (Int, String?) -> Unit) {
        ApplicationCalls.application(this, id, token, true, object : TWXRetroCallback<Void?>() {
            // After the activity is destroyed, done never runs.
            override fun onResponse(code: Int, body: Void?) = runOnUiThread { if (!isDestroyed) done(code, null) }
            override fun onFailure(t: Throwable?) = runOnUiThread { if (!isDestroyed) done(-1, t?.message ?: getString(R.string.error_alert_title)) }
        })
    }

    private fun showMessage(text: String?, canRetry: Boolean) {
        progress.visibility = View.GONE
        message.text = text
        retry.visibility = if (canRetry) View.VISIBLE else View.GONE
    }

    /**
     * A database failure shows its message and offers retry.
     */
    override fun onDatabaseError(e: Exception?) {
        showMessage(e?.message, true)
    }
}
