/*
 * Shows an empty view. As soon as that view exists, it composes a mailto URI from the item, the
 * collection and the diagnostic properties. It starts a send intent and then finishes the hosting
 * activity, whether or not a mail app was found.
 */
package com.allalin.articlelibrary.ui.activities.dialog.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.kits.TWXCrashKit

/** Opens a mail draft with the app's diagnostic properties, then closes. */
class TWXReportProblemFragment : TWXBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        requireActivity().setTitle(R.string.report_a_problem_report_button_title)
        // A blank view; this screen never shows content of its own.
        return View(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val subject = getString(R.string.report_a_problem_report_button_title) + (contentItem?.let { ": " + it.title } ?: "")
        val body = (contentItem?.let { "Item: ${it.title} (${it.id})\n" } ?: "") +
            (collection?.let { "Collection: ${it.title} (${it.id})\n" } ?: "") + TWXCrashKit.generateErrorProperties()
        // Subject and body are percent-encoded, so newlines and ampersands survive inside the URI.
        val uri = Uri.parse("mailto:?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body))
        try {
            // ACTION_SENDTO with a mailto URI is offered only to apps that handle email.
            startActivity(Intent(Intent.ACTION_SENDTO, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), R.string.no_mail_app, Toast.LENGTH_LONG).show()
        }
        // Finishing right away means the user never comes back to the blank view.
        requireActivity().finish()
    }
}
