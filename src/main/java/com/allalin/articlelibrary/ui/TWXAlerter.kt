/*
 * Shows alert dialogs that block until a button is pressed: a plain message, an error, and an
 * OK/Cancel confirmation. Each is built with the theme's dialog style and made non-cancelable once
 * shown. Button presses reach the optional callback through a new main-dispatcher coroutine. The
 * string-resource overloads translate their ids through TWXTranslationKit and then delegate to the
 * string versions. Failures while showing are logged rather than thrown.
 */
package com.allalin.articlelibrary.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.widget.Button
import android.widget.LinearLayout
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.kits.TWXThemeKit
import com.allalin.articlelibrary.kits.TWXTranslationKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object TWXAlerter {
    /**
     * Each resource id is translated first, so the string overload below does all the dialog work.
     */
    fun showMessage(@StringRes title: Int, @StringRes message: Int, @StringRes positiveButtonTextId: Int, context: Context, completionCallback: TWXCallback?) {
        val titleText = TWXTranslationKit.translate(context, title)
        val messageText = TWXTranslationKit.translate(context, message)
        val buttonText = TWXTranslationKit.translate(context, positiveButtonTextId)

        showMessage(titleText, messageText, buttonText, context, completionCallback)
    }

    fun showMessage(title: String?, message: String?, positiveButtonText: String?, context: Context, completionCallback: TWXCallback? = null) {
        // The callback runs in a fresh Main coroutine, so it runs after this click handler
        // returns. The dialog is already closed by AlertDialog's default button handling.
        val okListener = DialogInterface.OnClickListener { dialog, _ ->
            CoroutineScope(Dispatchers.Main).launch {
                completionCallback?.callback()
            }
        }

        val theme = TWXThemeKit.dialogTheme()
        val builder = AlertDialog.Builder(context, theme)
        // A null or empty title or message is left unset rather than passed to the builder.
        if (!title.isNullOrEmpty()) {
            builder.setTitle(title)
        }
        if (!message.isNullOrEmpty()) {
            builder.setMessage(message)
        }
        // A null button text falls back to a literal "OK", which is not translated.
        builder.setPositiveButton(positiveButtonText ?: "OK", okListener)

        val dialog: AlertDialog = builder.create()
        // Any exception from showing or styling is logged and swallowed. The caller then gets no
        // dialog, and the callback never fires.
        try {
            dialog.show()

            // getButton returns the button only after show() has built the dialog, which is why
            // the styling follows show().
            val okButton: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            okButton.setTextColor(ContextCompat.getColor(context, R.color.black))
            // With back-press and outside-touch cancel disabled, the button is the only way to
            // close the dialog. This makes its callback the single exit path.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
        } catch (e: Exception) {
            TWXLogger.error(e)
        }
    }

    /**
     * Delegates with no completion callback.
     */
    fun showError(error: String?, context: Context) {
        showError(error, context, null)
    }

    fun showError(@StringRes errorMessageId: Int, context: Context) {
        showError(TWXTranslationKit.translate(context, errorMessageId), context, null)
    }

    fun showError(error: CharSequence?, context: Context, completionCallback: TWXCallback?) {
        val okListener = DialogInterface.OnClickListener { dialog, _ ->
            CoroutineScope(Dispatchers.Main).launch {
                completionCallback?.callback()
            }
        }

        val theme = TWXThemeKit.dialogTheme()
        val builder = AlertDialog.Builder(context, theme)
        // The title is always the translated error title, whatever the message. The button text
        // below stays an untranslated "OK".
        builder.setTitle(TWXTranslationKit.translate(context, R.string.error_alert_title))
        builder.setMessage(error)
        builder.setPositiveButton("OK", okListener)

        val dialog: AlertDialog = builder.create()
        try {
            dialog.show()

            val okButton: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            okButton.setTextColor(ContextCompat.getColor(context, R.color.black))
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
        } catch (e: Exception) {
            TWXLogger.error(e)
        }
    }

    fun showOkCancel(
        title: String?,
        message: String?,
        context: Context,
        positiveButtonText: String?,
        negativeButtonText: String?,
        completionCallback: TWXCallbackCompletion?
    ) {

        // The completion receives the string "OK" or "CANCEL" to tell which button was pressed.
        val okListener = DialogInterface.OnClickListener { dialog, _ ->
            CoroutineScope(Dispatchers.Main).launch {
                completionCallback?.complete("OK")
            }
        }

        val cancelListener = DialogInterface.OnClickListener { dialog, _ ->
            CoroutineScope(Dispatchers.Main).launch {
                completionCallback?.complete("CANCEL")
            }
        }

        val theme = TWXThemeKit.dialogTheme()
        val builder = AlertDialog.Builder(context, theme)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton(
            positiveButtonText,
            okListener
        )
        builder.setNegativeButton(
            negativeButtonText,
            cancelListener
        )

        val dialog: AlertDialog = builder.create()
        // Text colors are set both in this listener and after show() below, so the final color
        // depends on which runs last.
        dialog.setOnShowListener {
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            // The negative button is assigned this same params instance with a 5-pixel left
            // margin, so both buttons share one LayoutParams object.
            val layoutParams = positiveButton.layoutParams as LinearLayout.LayoutParams
            layoutParams.setMargins(5, 0, 0, 0)
            negativeButton.layoutParams = layoutParams
            negativeButton.setBackgroundColor(Color.WHITE)
            negativeButton.setTextColor(Color.BLACK)
            positiveButton.setBackgroundColor(Color.WHITE)
            positiveButton.setTextColor(Color.RED)
        }

        try {
            dialog.show()

            // Both buttons are recolored black after showing.
            val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            okButton.setTextColor(ContextCompat.getColor(context, R.color.black))
            cancelButton.setTextColor(ContextCompat.getColor(context, R.color.black))

            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
        } catch (e: Exception) {
            TWXLogger.error(e)
        }
    }
}
