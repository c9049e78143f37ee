/*
 * Runs the Launch test through JUnitCore from a plain main method and turns its outcome into the
 * process exit status. Launch builds the splash activity under Robolectric. It then repeatedly
 * advances the simulated main-looper clock and opens whatever activity the current screen started,
 * until no new screen appears. Finally it walks the last screen's view tree for visible text and
 * renders its decor view into a PNG, which needs the native graphics mode set on the class.
 */
package com.evtavia.stars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start in its host, Robolectric: launches the launcher activity with the real
 * application, lets the main looper run, follows the screens it opens, then prints the text the
 * last screen shows and saves a screenshot to target/screen.png. Run by the README's start command.
 */
public class AppStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        // Only failures are printed, as full stack traces, so a passing run shows nothing beyond
        // what the test itself writes.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Exit status is 0 when every test passed and 1 otherwise, so a shell caller can branch on
        // it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            Activity activity = start(new Intent().setClassName("com.evtavia.stars", "com.evtavia.stars.ui.SplashActivity"));
            // There are at most five hops, so at most six activities are opened even if screens
            // keep forwarding to one another.
            for (int hop = 0; hop < 5; hop++) {
                // Each hop advances the simulated clock by five seconds, so delayed main-thread
                // work posted by the current screen runs before its started intent is checked.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                Intent next = shadowOf(activity).getNextStartedActivity();
                // The chain ends at the current screen when it started nothing, or when the
                // started intent has no explicit component that could be resolved to a class.
                if (next == null || next.getComponent() == null) {
                    break;
                }
                activity = start(next);
            }
            System.out.println("Screen: " + activity.getClass().getName());
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // Bitmap.createBitmap rejects a zero width or height, so a decor view that was never
            // laid out still yields a 1x1 image instead of throwing.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }

        @SuppressWarnings("unchecked")
        private static Activity start(Intent intent) throws ClassNotFoundException {
            // Resolves the activity class from the intent's explicit component; callers only pass
            // intents whose component is set.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            System.out.println("Opening " + type.getName());
            // setup drives the activity through create, start and resume, so its views exist
            // before the looper is idled.
            return Robolectric.buildActivity(type, intent).setup().get();
        }

        private static void printTexts(View view) {
            // An invisible or gone view is skipped together with its whole subtree, so hidden text
            // is never printed.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
