/*
 * Applies the bundled Balsamiq Sans bold font from the app's assets to text widgets, with Kotlin
 * extension shortcuts for TextView and Button. Each call builds a fresh Typeface from
 * fonts/balsamiq_sans_bold.ttf, so that asset must exist or createFromAsset throws.
 */
package com.selrivio.mancala.util

import android.content.Context
import android.graphics.Typeface
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

object FontUtils {

    @JvmStatic
    fun applyBoldFontToEditText(button: EditText, context: Context) {
        button.typeface = Typeface.createFromAsset(context.assets, "fonts/balsamiq_sans_bold.ttf")
    }
    @JvmStatic
    fun applyBoldFontToTextView(button: TextView, context: Context) {
        button.typeface = Typeface.createFromAsset(context.assets, "fonts/balsamiq_sans_bold.ttf")
    }

    @JvmStatic
    fun applyBoldFontToButton(button: Button, context: Context) {
        button.typeface = Typeface.createFromAsset(context.assets, "fonts/balsamiq_sans_bold.ttf")
    }

    @JvmStatic
    fun createBoldTypeface(context: Context): Typeface {
        return Typeface.createFromAsset(context.assets, "fonts/balsamiq_sans_bold.ttf")
    }
}

/**
 * Lets Kotlin callers write view.applyBoldFontToTextView(context), which delegates to the static
 * helper.
 */
fun TextView.applyBoldFontToTextView(context: Context) = FontUtils.applyBoldFontToTextView(this, context)

fun Button.applyBoldFontToButton(context: Context) = FontUtils.applyBoldFontToButton(this, context)
