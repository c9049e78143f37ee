package com.dorroto.materialslidedatepicker;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SlideDatePickerDialogTest {

    public static class Host extends Fragment implements SlideDatePickerDialogCallback {
        int day, month, year;

        @Override
        public void onPositiveClick(int day, int month, int year, Calendar calendar) {
            this.day = day;
            this.month = month;
            this.year = year;
        }
    }

    @Test
    public void pickedDayReachesTheParentAsDayMonthYear() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light);
        Host host = new Host();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        Calendar end = Calendar.getInstance();
        end.set(2024, Calendar.MARCH, 10);
        Calendar preset = Calendar.getInstance();
        preset.set(2020, Calendar.FEBRUARY, 29);
        SlideDatePickerDialog dialog = new SlideDatePickerDialog.Builder().setEndDate(end)
                .setPreselectedDate(preset).setConfirmText("OK").build();
        dialog.show(host.getChildFragmentManager(), "TAG");
        host.getChildFragmentManager().executePendingTransactions();
        View root = dialog.requireView();

        // picking 2021 moves Feb 29 to Feb 28, then day 3 is tapped
        RecyclerView years = root.findViewById(R.id.recycler_view_year);
        tap(years, 2021);
        RecyclerView days = root.findViewById(R.id.recycler_view_day);
        assertEquals(28, days.getAdapter().getItemCount());
        tap(days, 3);
        root.findViewById(R.id.btn_confirm).performClick();
        Robolectric.flushForegroundThreadScheduler();

        assertEquals(3, host.day);
        assertEquals(2, host.month);
        assertEquals(2021, host.year);
    }

    private static void tap(RecyclerView list, int value) {
        list.measure(0, 0);
        list.layout(0, 0, 400, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (((TextView) child).getText().toString().equals(String.valueOf(value))
                    || ((TextView) child).getText().toString().equals(String.format("%02d", value))) {
                child.performClick();
                return;
            }
        }
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        list.layout(0, 0, 400, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (((TextView) child).getText().toString().equals(String.valueOf(value))) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + value);
    }
}
