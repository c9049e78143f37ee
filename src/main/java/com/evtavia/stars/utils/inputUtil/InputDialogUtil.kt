package com.evtavia.stars.utils.inputUtil

import android.content.Context
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.evtavia.stars.R

/**
 * A one-field input dialog; the caller decides what to do with the text.
 */
object InputDialogUtil {

    /**
     * Shows [title] and an edit field holding [value]; "Ok" passes the field's text to [onSave].
     */
    @JvmStatic
    fun showInsertNickName(context: Context, title: String, value: String?, onSave: (String) -> Unit) {
        val editText = EditText(context)
        editText.setText(value)
        editText.setSelection(editText.text.length)
        AlertDialog.Builder(context)
            .setTitle(title)
            .setView(editText)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok) { _, _ -> onSave(editText.text.toString()) }
            .show()
    }
}
