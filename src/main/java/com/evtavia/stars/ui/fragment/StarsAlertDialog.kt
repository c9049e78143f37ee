/*
 * Shows a styled alert dialog whose title, description, button labels, click listeners and an
 * optional embedded view are set through setters before it is shown. onCreateView reads those
 * fields once when it builds the view, so setter calls made while the dialog is already displayed
 * take effect only if the view is rebuilt. An empty title or description hides the matching text
 * view. The negative button stays hidden unless setShowNegativeBtn(true) was called.
 */
package com.evtavia.stars.ui.fragment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.evtavia.stars.databinding.DialogAlertBinding

class StarsAlertDialog : DialogFragment() {
    private var isShowPositiveBtn = true
    private var isShowNegativeBtn = false
    private var positiveBtnText = "OK"
    private var negativeBtnText: String = "Dismiss"
    private var customView: View? = null
    private var title: String? = ""
    private var desc: String? = ""
    private var isShowIcon = true
    /**
     * The listeners are passed straight to the buttons, and no button dismisses the dialog by
     * itself unless its listener does so.
     */
    private var positiveListener: View.OnClickListener? = null
    private var negativeListener: View.OnClickListener? = null
    private var binding: DialogAlertBinding? = null

    fun setShowNegativeBtn(showNegativeBtn: Boolean) {
        isShowNegativeBtn = showNegativeBtn
    }

    fun setPositiveBtnText(positiveBtn: String) {
        positiveBtnText = positiveBtn
    }

    fun setNegativeBtnText(negativeBtnText: String) {
        this.negativeBtnText = negativeBtnText
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun setDesc(desc: String?) {
        this.desc = desc
    }

    fun setPositiveListener(positiveListener: View.OnClickListener?) {
        this.positiveListener = positiveListener
    }

    fun setNegativeListener(negativeListener: View.OnClickListener?) {
        this.negativeListener = negativeListener
    }

    fun setCustomView(customView: View?) {
        this.customView = customView
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DialogAlertBinding.inflate(layoutInflater)
        // A transparent window background drops the default dialog frame so the layout's own shape
        // shows. This relies on the dialog having been created, which happens when the fragment is
        // shown as a dialog.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        binding!!.btnNegative.visibility = View.GONE
        // TextUtils.isEmpty treats null and empty text alike, so either one hides the header.
        if (TextUtils.isEmpty(title)) {
            binding!!.txtHeader.visibility = View.GONE
        } else {
            binding!!.txtHeader.visibility = View.VISIBLE
        }
        if (TextUtils.isEmpty(desc)) {
            binding!!.txtDesc.visibility = View.GONE
        } else {
            binding!!.txtDesc.visibility = View.VISIBLE
        }
        if (isShowIcon) {
            binding!!.icon.visibility = View.VISIBLE
        } else {
            binding!!.icon.visibility = View.GONE
        }
        if (isShowNegativeBtn) {
            binding!!.btnNegative.visibility = View.VISIBLE
        } else {
            binding!!.btnNegative.visibility = View.GONE
        }
        if (isShowPositiveBtn) {
            binding!!.btnPositive.visibility = View.VISIBLE
        } else {
            binding!!.btnPositive.visibility = View.GONE
        }
        if (customView != null) {
            binding!!.viewContainer.visibility = View.VISIBLE
            // Earlier children are removed before the view is added. A View can have only one
            // parent, so a customView still attached elsewhere makes addView throw.
            binding!!.viewContainer.removeAllViews()
            binding!!.viewContainer.addView(customView)
        } else {
            binding!!.viewContainer.visibility = View.VISIBLE
        }
        binding!!.btnPositive.setOnClickListener(positiveListener)
        binding!!.btnNegative.setOnClickListener(negativeListener)
        binding!!.btnPositive.text = positiveBtnText
        binding!!.btnNegative.text = negativeBtnText
        binding!!.txtHeader.text = title
        binding!!.txtDesc.text = desc
        return binding!!.root
    }

    /**
     * False both before the dialog exists and after it has been dismissed.
     */
    val isShowing: Boolean
        get() = dialog != null && dialog!!.isShowing
}
