/*
 * Shows an alert dialog from a custom layout with a title, a message and up to two buttons, which
 * callers set through the setters before showing it. onCreate reads those fields once and hides
 * each view whose text is null or blank, so setters called after the dialog is created do not
 * change what is shown. With only a positive button, the single OK view is used. Once a negative
 * text is set, the OK view is hidden and the two-button row is shown instead.
 */
package ru.fenviro.gpsinfopremium.customview

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import ru.fenviro.gpsinfopremium.R

class CustomDialog(context: Context) : AlertDialog(context) {
    /**
     * The dialog never dismisses itself on a tap; the listener receives the dialog so it can.
     */
    interface BtnClickListener {
        fun onClick(dialog: CustomDialog)
    }

    private var title: String? = null
    private var text: String? = null

    private var positiveButtonText: String? = null
    private var positiveButtonAction: BtnClickListener? = null

    private var negativeButtonText: String? = null
    private var negativeButtonAction: BtnClickListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate and setContentView, because window features cannot be
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        val window: Window? = window
        // Replaces the default dialog frame with a transparent one so only the layout draws the
        // background.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        setContentView(R.layout.dialog_custom)

        if (title.isNullOrBlank()) {
            findViewById<TextView>(R.id.txtTitle).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.txtTitle).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtTitle).text = title
        }

        if (text.isNullOrBlank()) {
            findViewById<TextView>(R.id.txtText).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.txtText).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtText).text = text
        }

        if (positiveButtonText.isNullOrBlank()) {
            findViewById<TextView>(R.id.btnDialogOk).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.btnDialogOk).visibility = View.VISIBLE
            findViewById<TextView>(R.id.btnDialogOk).text = positiveButtonText
            findViewById<TextView>(R.id.btnDialogOk).setOnClickListener {
                positiveButtonAction?.onClick(this)
            }

            // The row's positive button gets the same text and action, which are used when the row
            // is visible.
            val btnPositive: MaterialButton = findViewById(R.id.btnPositive)
            btnPositive.text = positiveButtonText
            btnPositive.setOnClickListener {
                positiveButtonAction?.onClick(this)
            }
        }

        if (negativeButtonText.isNullOrBlank()) {
            findViewById<LinearLayout>(R.id.viewButtons).visibility = View.GONE
        } else {
            // When a negative button is present, the single OK view gives way to the two-button
            // row.
            findViewById<TextView>(R.id.btnDialogOk).visibility = View.GONE

            findViewById<LinearLayout>(R.id.viewButtons).visibility = View.VISIBLE
            val btnNegative: MaterialButton = findViewById(R.id.btnNegative)
            btnNegative.text = negativeButtonText
            btnNegative.setOnClickListener {
                negativeButtonAction?.onClick(this)
            }
        }
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun setMessage(text: String?) {
        this.text = text
    }

    fun setPositiveButton(buttonText: String, clickListener: BtnClickListener) {
        this.positiveButtonText = buttonText
        this.positiveButtonAction = clickListener
    }

    fun setNegativeButton(buttonText: String, clickListener: BtnClickListener) {
        this.negativeButtonText = buttonText
        this.negativeButtonAction = clickListener
    }
}
