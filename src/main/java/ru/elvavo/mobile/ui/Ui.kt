/*
 * Builds Android views in code for screens assembled without layout files. Each method creates a
 * new widget on the stored Context, styles it and returns it without attaching it, so the caller
 * adds it to a parent. Sizes given in dp are converted with the top-level dp function, which
 * multiplies by the display density and truncates. The muted and badge methods reuse text, and
 * card reuses column before running the caller's builder on it.
 */
package ru.elvavo.mobile.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

/**
 * Tiny imperative UI kit.
 */
class Ui(private val ctx: Context) {
    /**
     * The same padding goes on all four sides, for example pad 16 at density 2.0 gives 32 px on
     * each edge.
     */
    fun column(pad: Int = 16) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(ctx, pad), dp(ctx, pad), dp(ctx, pad), dp(ctx, pad))
    }

    fun row() = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun scroll(child: View) = ScrollView(ctx).apply {
        isFillViewport = true
        addView(child)
    }

    fun text(s: CharSequence, size: Float = 16f, bold: Boolean = false, color: Int? = null) =
        TextView(ctx).apply {
            text = s
            textSize = size
            if (bold) setTypeface(typeface, Typeface.BOLD)
            if (color != null) setTextColor(color)
            setTextIsSelectable(false)
        }

    fun muted(s: CharSequence, size: Float = 14f) =
        text(s, size, color = 0xFF757575.toInt())

    fun edit(hint: String, type: Int = InputType.TYPE_CLASS_TEXT, lines: Int = 1) =
        EditText(ctx).apply {
            this.hint = hint
            inputType = type
            // Only fields with more than one line get the multi-line flag and top-start gravity,
            // so text begins at the upper left; otherwise inputType stays exactly as passed.
            if (lines > 1) {
                minLines = lines
                inputType = type or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                gravity = Gravity.START or Gravity.TOP
            }
        }

    fun button(label: String, color: Int? = null, onClick: () -> Unit) =
        Button(ctx).apply {
            text = label
            isAllCaps = false
            // A plain background color replaces the button's default background drawable, and the
            // text is set to white to contrast with it.
            if (color != null) { setBackgroundColor(color); setTextColor(Color.WHITE) }
            setOnClickListener { onClick() }
        }

    fun badge(label: String, color: Int) = text(label, 12f, color = Color.WHITE).apply {
        setPadding(dp(ctx, 8), dp(ctx, 2), dp(ctx, 8), dp(ctx, 2))
        background = GradientDrawable().apply {
            cornerRadius = dp(ctx, 10).toFloat()
            setColor(color)
        }
    }

    fun card(onClick: (() -> Unit)? = null, build: LinearLayout.() -> Unit): LinearLayout =
        column(12).apply {
            background = GradientDrawable().apply {
                cornerRadius = dp(ctx, 8).toFloat()
                setStroke(dp(ctx, 1), 0xFFE0E0E0.toInt())
            }
            // These LinearLayout params suit a card placed in a vertical column, and the bottom
            // margin separates stacked cards.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(ctx, 8) }
            if (onClick != null) { isClickable = true; setOnClickListener { onClick() } }
            // The builder runs after the styling and click setup, with the card as receiver, so it
            // adds the card's children.
            build()
        }

    fun progress() = ProgressBar(ctx)

    fun gap(h: Int = 8) = View(ctx).apply {
        // A 1 px wide spacer whose height comes from dp, for example 8 at density 1.5 gives 12 px.
        layoutParams = LinearLayout.LayoutParams(1, dp(ctx, h))
    }
}

/** dp → пиксели экрана. */
fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()
