/*
 * Shows a one-button bottom sheet about how the home screen works, opened through showSheet.
 * setupDialog inflates the layout into the dialog, makes the sheet's container transparent, and
 * wires the button to dismiss the sheet, store the "how_does_home" flag and open
 * StartConversationNewActivity.
 */
package com.evtavia.stars.ui.fragment

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.evtavia.stars.R
import com.evtavia.stars.ui.StartConversationNewActivity
import com.evtavia.stars.utils.AppData

class HowWorksHomeBottomSheet() : BottomSheetDialogFragment() {
    private var btn: Button?=null

    companion object {
        /**
         * fragmentManager must not be null; the !! throws otherwise. The sheet is shown with an
         * empty tag and empty arguments.
         */
        fun showSheet(fragmentManager: FragmentManager?) {
            val args = Bundle()
            val frag = HowWorksHomeBottomSheet()
            frag.arguments = args
            frag.show(fragmentManager!!, "")
        }
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        val contentView = View.inflate(context, R.layout.home_how_works_bottom_sheet, null)
        dialog.setContentView(contentView)
        btn = contentView.findViewById(R.id.btn)
        // The parent is the container the dialog puts contentView into; its background is made
        // transparent just below.
        val params = (contentView.parent as View).layoutParams as CoordinatorLayout.LayoutParams
        val behavior = params.behavior
        (contentView.parent as View).setBackgroundColor(resources.getColor(android.R.color.transparent))
        // The intent uses the clicked view's context, and the flag is saved as true each time the
        // button is pressed.
        btn!!.setOnClickListener {
            dismiss()
            AppData.save(context, "how_does_home", true)
            val i = Intent(it.context, StartConversationNewActivity::class.java)
            startActivity(i)
        }

    }

}
