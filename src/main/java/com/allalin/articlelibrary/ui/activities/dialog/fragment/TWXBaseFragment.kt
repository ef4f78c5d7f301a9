/*
 * Base fragment that, on view creation, takes its host activity as a switcher and reads a project,
 * collection and content item from its arguments, returning no view itself. Back, save-state and
 * menu hooks default to not handled. Its web view listener applies custom variables for the
 * current project and then reloads that project.
 */
package com.allalin.articlelibrary.ui.activities.dialog.fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXCustomVars
import com.allalin.articlelibrary.kits.TWXJavaScriptKit
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.viewmodel.TWXFragmentSwitcher
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener

abstract class TWXBaseFragment : Fragment() {
	var switcher: TWXFragmentSwitcher? = null
	var project: TWXProject? = null
	var collection: TWXCollection? = null
	var contentItem: TWXContentItem? = null

	/**
	 * Registered as a field so it exists before the fragment starts, as the result API requires;
	 * results are ignored.
	 */
	private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }


	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// Throws if the host activity is not a switcher.
		switcher = activity as TWXFragmentSwitcher?

		project = requireArguments().getParcelable("project")
		collection = requireArguments().getParcelable("collection")
		contentItem = requireArguments().getParcelable("contentItem")

		return null
	}

	open fun onBackPressed(): Boolean {
		return false;
	}

	open fun onSaveInstanceStateParent(): Bundle? {
		return null;
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return false
	}

	val twxWebViewListener = object : TWXWebViewListener {
		override fun onGetCustomVars(url: String, view: WebView) {
			try {
				// Relies on onCreateView having set project; any failure, including a null
				// project, is swallowed.
				TWXJavaScriptKit.runGetCustomVars(requireContext(), Uri.parse(url), view, project!!);
			} catch (e: Exception) {
			}
		}

		override fun onSetCustomVars(url: String) {
			try {
				TWXCustomVars.getInstance().process(requireContext(), Uri.parse(url), project!!.id)
			} catch (e: Exception) {
			}

			// Runs even when processing above failed.
			TWXNavigator.reloadProject(project, false, true, requireActivity(), launcher);
		}
	}
}
