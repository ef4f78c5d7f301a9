/*
 * Wraps one EditText in a padded LinearLayout and forwards every completed text edit to one
 * registered listener, including edits made through setEditText. The keyboard's search key only
 * hides the soft keyboard. The query reaches the listener through the text watcher, so callers
 * react on each keystroke, not on submit.
 */
package com.allalin.articlelibrary.ui.base

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.graphics.ColorUtils
import com.allalin.articlelibrary.R

/**
 * Search box: one single-line text field; every text change goes to the OnTextChangedListener.
 */
class TWXSearchView(context: Context) : LinearLayout(context) {

    interface OnTextChangedListener {
        fun onTextChanged(searchView: TWXSearchView?, s: CharSequence?)
    }

    private var listener: OnTextChangedListener? = null
    private val editText = EditText(context)

    init {
        // 8 dp in pixels; at a density of 2.0 this is 16 px on every side.
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        editText.setSingleLine()
        editText.inputType = InputType.TYPE_CLASS_TEXT
        editText.imeOptions = EditorInfo.IME_ACTION_SEARCH
        editText.hint = context.getString(R.string.action_search)
        editText.setBackgroundColor(Color.TRANSPARENT)
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // afterTextChanged is used so the listener sees the final text; with no listener set,
            // edits are simply not reported.
            override fun afterTextChanged(s: Editable?) {
                listener?.onTextChanged(this@TWXSearchView, s)
            }
        })
        editText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.hideSoftInputFromWindow(v.windowToken, 0)
            }
            // Returning false leaves the action unconsumed, so the default editor handling still
            // runs after the keyboard is hidden.
            false
        }
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setOnTextChangedListener(l: OnTextChangedListener) {
        // Only one listener is kept; a second call replaces the first.
        listener = l
    }

    /** Text colour; the hint gets the same colour at half opacity. */
    fun setForegroundColor(color: Int) {
        editText.setTextColor(color)
        editText.setHintTextColor(ColorUtils.setAlphaComponent(color, 0x80))
    }

    /** Sets the text (the listener fires) and puts the cursor at its end. */
    fun setEditText(text: String) {
        editText.setText(text)
        editText.setSelection(text.length)
    }
}
