/*
 * Shows a modal progress dialog that neither back press nor an outside touch can dismiss, so the
 * caller must dismiss it. onCreate builds a title-less, transparent-background window holding only
 * dialog_custom_progress.
 */
package com.brivania.networking.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import com.brivania.networking.R;

public class CustomProgress extends Dialog {

    public CustomProgress(Context context) {
        super(context);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before setContentView; Android rejects window feature requests once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom_progress);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
