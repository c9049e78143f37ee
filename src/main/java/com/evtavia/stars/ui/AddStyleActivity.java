package com.evtavia.stars.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavia.stars.R;
import com.evtavia.stars.utils.MyStyle;
import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;
import com.google.gson.JsonObject;

import java.util.HashMap;

/**
 * Makes a new message style from a size, a colour and a font, saves it on the server for the
 * user ("username" is the local part, "password" the account password) and returns it as
 * "selected_style".
 */
public class AddStyleActivity extends Activity {

    private static final String[] SIZES = {"r", "l", "xl"};
    private static final String[] COLORS = {"re", "gr", "pi", "mu", "bl", "ye", "pu", "db"};
    private static final String[] FONTS = {"cr", "ma", "sy", "gl", "fr"};

    private RadioGroup sizes;
    private RadioGroup colors;
    private RadioGroup fonts;
    private TextView preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_style);
        sizes = findViewById(R.id.style_sizes);
        colors = findViewById(R.id.style_colors);
        fonts = findViewById(R.id.style_fonts);
        preview = findViewById(R.id.style_preview);
        RadioGroup.OnCheckedChangeListener update = (group, checkedId) -> showPreview();
        sizes.setOnCheckedChangeListener(update);
        colors.setOnCheckedChangeListener(update);
        fonts.setOnCheckedChangeListener(update);
        showPreview();
        findViewById(R.id.btn_save_style).setOnClickListener(v -> save());
    }

    private static String pick(RadioGroup group, String[] codes) {
        int index = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
        return codes[Math.max(index, 0)];
    }

    /**
     * The style in MyStyle's short form, e.g. {"s":l, "c":bl, "n":cr}.
     */
    String style() {
        return String.format("{\"s\":%s, \"c\":%s, \"n\":%s}", pick(sizes, SIZES), pick(colors, COLORS), pick(fonts, FONTS));
    }

    private void showPreview() {
        MyStyle style = new MyStyle(style());
        SpannableString text = new SpannableString(getString(R.string.my_message_style));
        text.setSpan(style.getFont(this), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        preview.setText(text);
        preview.setTextColor(style.getBackgroundColor());
        preview.setTextSize(style.getFontSize());
    }

    private void save() {
        final String style = style();
        HashMap<String, String> params = new HashMap<>();
        params.put("vid", getIntent().getStringExtra("username") + "@chat.example");
        params.put("vpasswd", getIntent().getStringExtra("password"));
        params.put("style", style);
        new OkHttpAsync().callAsJsonReq(AppUrl.ADD_MESSAGE_STYLE, null, null, params, new ResponseCallback() {
            @Override
            public void onSuccess(JsonObject result) {
                if (result != null && result.has("retCode") && result.get("retCode").getAsInt() == 0) {
                    sendBroadcast(new Intent("SYNC_STYLE").setPackage(getPackageName()));
                    setResult(RESULT_OK, new Intent().putExtra("selected_style", style));
                    finish();
                } else {
                    onFailed(null);
                }
            }

            @Override
            public void onFailed(Exception e) {
                Toast.makeText(AddStyleActivity.this, R.string.some_error_occured, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
