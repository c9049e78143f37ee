/*
 * Opens the slide date picker inside a host fragment's child fragment manager, so the confirm
 * callback reaches the parent Host. A preset date of 29 February 2020 has to move to the 28th when
 * 2021 is chosen. The test then picks day 3 and expects the callback to report day 3, month 2 and
 * year 2021; month 2 for February means the month is 1-based, not Calendar's 0-based value.
 */
package com.dorroto.materialslidedatepicker;

import static org.junit.Assert.assertEquals;

import android.view.View;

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
        // Gives the dialog's views a MaterialComponents theme to inflate against.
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
        // Runs the pending show transaction right away, so requireView finds the dialog's view.
        host.getChildFragmentManager().executePendingTransactions();
        View root = dialog.requireView();

        // the years run from 1924 to 2024: picking 2021 moves Feb 29 to Feb 28, then day 3 is tapped
        tap(root.findViewById(R.id.recycler_view_year), 2021 - 1924);
        RecyclerView days = root.findViewById(R.id.recycler_view_day);
        // February 2021 has 28 days, so the day list must shrink to 28.
        assertEquals(28, days.getAdapter().getItemCount());
        // Adapter position 2 is day 3.
        tap(days, 2);
        root.findViewById(R.id.btn_confirm).performClick();

        assertEquals(3, host.day);
        assertEquals(2, host.month);
        assertEquals(2021, host.year);
    }

    /**
     * A RecyclerView creates view holders only after measure and layout, so the list is given a
     * fixed 400 by 800 size; without this, findViewHolderForAdapterPosition returns null.
     */
    private static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }
}
