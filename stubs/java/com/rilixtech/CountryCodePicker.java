// Stand-in for rilixtech's CountryCodePicker, which no registry here serves: only the members the app calls.
// In place of a country list, a phone-keyboard field where the user types the calling code.
package com.rilixtech;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

public class CountryCodePicker extends EditText {

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_PHONE);
        setSingleLine(true);
        if (getHint() == null) {
            setHint("+");
        }
    }

    /** "+" followed by the digits typed, e.g. "+44" for " 44" or "+44". */
    public String getSelectedCountryCodeWithPlus() {
        StringBuilder sb = new StringBuilder("+");
        CharSequence text = getText();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
