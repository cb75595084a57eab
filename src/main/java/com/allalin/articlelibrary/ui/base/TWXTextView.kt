package com.allalin.articlelibrary.ui.base

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView

/** The text view of a cell's text layers. */
class TWXTextView(context: Context) : AppCompatTextView(context)
