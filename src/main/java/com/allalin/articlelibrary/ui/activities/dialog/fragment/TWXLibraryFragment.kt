/*
 * Loads the project's collections on a database task and leaves out the hamburger-menu ones. It
 * adds one tappable title per collection to a scrolling column. A tap navigates through
 * TWXNavigator using this fragment's result launcher.
 */
package com.allalin.articlelibrary.ui.activities.dialog.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.dialog.column
import com.allalin.articlelibrary.ui.activities.dialog.text

/** The project's collections (without the hamburger menu); a tap opens one. */
class TWXLibraryFragment : TWXBaseFragment() {
    /**
     * Registration has to happen while the fragment is being initialized, before it is created,
     * hence a field; its results are ignored.
     */
    private val openLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        requireActivity().setTitle(R.string.library_title)
        val col = column()
        // Read once here, and captured by the query, which runs away from the main thread.
        val projectId = project?.id
        TWXDatabaseHelper.executeTask(requireContext(), object : RoomCallback<List<TWXCollection>> {
            override fun executeQuery(database: TWXDatabase): List<TWXCollection> =
                database.collectionsDao().getAllFromProject(projectId).filter { !it.isHamburgerMenu }

            override fun onResult(result: Any?) {
                // UI work is skipped once the fragment is no longer added.
                if (!isAdded) return
                @Suppress("UNCHECKED_CAST")
                val collections = result as List<TWXCollection>
                if (collections.isEmpty()) col.text(getString(R.string.library_empty))
                // The label falls back from title to name to id, so every row has text; 18sp makes
                // these rows larger than the 16sp default.
                collections.forEach { c ->
                    col.text(c.title ?: c.name ?: c.id, 18f).setOnClickListener {
                        // The project is read again at tap time; without one, the tap does
                        // nothing.
                        val project = project ?: return@setOnClickListener
                        TWXNavigator.navigateToViewControllerForCollection(c, null, project, requireActivity(), true, 0, openLauncher)
                    }
                }
            }
        })
        return col.parent as View
    }
}
