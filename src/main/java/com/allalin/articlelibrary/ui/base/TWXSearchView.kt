/*
 * A LinearLayout holding one single-line EditText set up for search input. A TextWatcher forwards
 * each text change, together with this view, to the single listener. Until
 * setOnTextChangedListener is called, changes are dropped.
 */
package com.allalin.articlelibrary.ui.base

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.kits.TWXPixelKit

/** A one-line search field that reports every change of its text. */
class TWXSearchView(context: Context) : LinearLayout(context) {

    interface OnTextChangedListener {
        fun onTextChanged(searchView: TWXSearchView?, s: CharSequence?)
    }

    private val editText = EditText(context)
    private var listener: OnTextChangedListener? = null

    init {
        // 8, scaled by TWXPixelKit for the screen, on all four sides.
        val padding = TWXPixelKit.scaledPixel(8f, context)
        setPadding(padding, padding, padding, padding)
        editText.setSingleLine()
        editText.inputType = InputType.TYPE_CLASS_TEXT
        editText.imeOptions = EditorInfo.IME_ACTION_SEARCH
        editText.hint = context.getString(R.string.search_hint)
        // A null background removes the EditText's default underline.
        editText.background = null
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Also fires for setEditText, because setText goes through the TextWatcher.
                listener?.onTextChanged(this@TWXSearchView, s)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setOnTextChangedListener(listener: OnTextChangedListener) {
        this.listener = listener
    }

    fun setForegroundColor(color: Int) {
        editText.setTextColor(color)
        // The mask keeps the RGB and caps the alpha at 0x80. For example, 0xFF202020 becomes
        // 0x80202020, a half-transparent hint. toInt() is needed because the literal is a Long in
        // Kotlin.
        editText.setHintTextColor(color and 0x80FFFFFF.toInt())
    }

    fun setEditText(text: String) {
        editText.setText(text)
        // Puts the cursor after the new text.
        editText.setSelection(text.length)
    }
}
