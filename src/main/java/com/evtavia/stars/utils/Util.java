/*
 * Stateless static helpers for Android screens: checking whether a package is installed, giving a
 * short vibration, turning HTML into a Spanned, opening a prefilled support email and fading in a
 * view. The methods share no state and need no call order. Each one takes the Context or View it
 * works on. Version differences are handled inside each method by checking Build.VERSION.SDK_INT.
 */
package com.evtavia.stars.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.evtavia.stars.StarsApplication;

public class Util {

    /**
     * The package manager throws NameNotFoundException for an unknown name, so reaching the return
     * means the package exists. Other exceptions are not caught and propagate.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void vibrate(Context c) {
        try {
            Vibrator vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            // API 26 and later use a VibrationEffect one-shot; older devices use the millisecond
            // overload, and both vibrate for 150 ms. Any exception, such as a null vibrator
            // service, is printed and swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(150);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Spanned fromHtml(String html) {
        Spanned result;
        if (html == null) {
            // return an empty spannable if the html is null
            return new SpannableString("");
        }
        // From API 24 a mode flag is required; the legacy mode is used so both branches parse
        // alike.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    public static void openHelp(Context c, EmailType type) {

        try {
            // The version name comes from this app's own package info, and the user name comes
            // from stored app data.
            PackageInfo pinfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            String versionName = pinfo.versionName;
            String userName = AppData.getString(c, "user_name");

            // For a null type or any other value, the subject stays empty.
            String intro = "";

            if (type == EmailType.HELP) {
                // For HELP the subject reads "Stars help | <versionName> | <user_name>".
                intro = "Stars help | " + versionName + " | " + userName;
            } else if (type == EmailType.PARENT_SUPPORT) {
                intro = "Stars Parent View feedback | " + versionName + " | " + userName;
            }

            // ACTION_SENDTO with a mailto URI limits handlers to email apps. The subject is set
            // both in the URI query and in EXTRA_SUBJECT.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:help@helpdesk.example?subject=" + intro));
            intent.putExtra(Intent.EXTRA_SUBJECT, intro);

            // The body leaves blank lines for the user's text, followed by a dash separator line
            // and the MIXPANEL_UUID value.
            intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\n" + StarsApplication.getInstance().MIXPANEL_UUID);
            c.startActivity(intent);
        } catch (Exception e) {
            // Any failure lands here, including no app being able to handle the intent. The toast
            // shows the address instead.
            Toast.makeText(c, "Please email us at help@helpdesk.example", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Picks which subject prefix openHelp writes.
     */
    public enum EmailType {
        HELP,
        PARENT_SUPPORT
    }

    /**
     * The view goes from fully transparent to opaque over 200 ms with accelerating speed, after a
     * 50 ms delay.
     */
    public static void loadLayout(View view) {
        Animation fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setInterpolator(new AccelerateInterpolator());
        fadeInAnimation.setStartOffset(50);
        fadeInAnimation.setDuration(200);
        view.setAnimation(fadeInAnimation);
    }
}
