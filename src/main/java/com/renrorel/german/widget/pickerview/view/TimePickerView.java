/*
 * A date and time wheel picker. The selected calendar is the single source of truth: each wheel
 * change rebuilds it from the wheel values, clamps it to start..end and redraws every wheel from
 * it. Confirm reports a copy of selected to the DatePickListener, and each change also goes to the
 * TimeSelectCallback.
 */
package com.renrorel.german.widget.pickerview.view;

import com.renrorel.german.widget.adapter.NumericWheelAdapter;
import com.renrorel.german.widget.contrarywind.view.WheelView;
import com.renrorel.german.widget.pickerview.configure.PickerConfig;

import java.util.Calendar;
import java.util.Date;

/**
 * A date / time picker: one wheel per unit the config's type shows (year, month, day, hour, minute,
 * second), kept within the config's range; the picked date goes to the builder's DatePickListener.
 */
public class TimePickerView extends BasePickerView {

    /**
     * Calendar fields in wheel order, matching config.type and the indexes of the wheels array.
     */
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final WheelView[] wheels = new WheelView[6];
    private final Calendar start;
    private final Calendar end;
    // units that have no wheel keep their value from here
    private final Calendar selected = Calendar.getInstance();

    public TimePickerView(PickerConfig config) {
        super(config);
        // Without configured bounds, the range runs from 1 January 1900 to 31 December 2100;
        // Calendar months are 0-based, so 11 is December.
        start = config.startDate != null ? config.startDate : defaultBound(1900, 0, 1);
        end = config.endDate != null ? config.endDate : defaultBound(2100, 11, 31);
        String[] labels = {config.yearLabel, config.monthLabel, config.dayLabel,
                config.hourLabel, config.minuteLabel, config.secondLabel};
        for (int i = 0; i < 6; i++) {
            // A null or short type array hides the missing units instead of failing.
            if (config.type != null && i < config.type.length && config.type[i]) {
                wheels[i] = addWheel(labels[i]);
                wheels[i].setOnItemSelectedListener(index -> onWheelChanged());
            }
        }
        setDate(config.date != null ? config.date : Calendar.getInstance());
    }

    private static Calendar defaultBound(int year, int month, int day) {
        // getInstance supplies the current time of day, and set leaves it unchanged, so the
        // default bounds carry the clock time of their creation.
        Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        return c;
    }

    public void setDate(Calendar date) {
        selected.setTimeInMillis(date.getTimeInMillis());
        clampSelected();
        updateWheels();
    }

    private void clampSelected() {
        // A selection outside the range snaps to the nearest bound.
        if (selected.before(start)) {
            selected.setTimeInMillis(start.getTimeInMillis());
        } else if (selected.after(end)) {
            selected.setTimeInMillis(end.getTimeInMillis());
        }
    }

    private void updateWheels() {
        // The year wheel spans the bound years, and the day wheel spans the selected month's
        // length, e.g. 29 for February 2024.
        int[][] ranges = {
                {start.get(Calendar.YEAR), end.get(Calendar.YEAR)},
                {1, 12},
                {1, selected.getActualMaximum(Calendar.DAY_OF_MONTH)},
                {0, 23}, {0, 59}, {0, 59}};
        for (int i = 0; i < 6; i++) {
            if (wheels[i] == null) {
                continue;
            }
            // Calendar months run 0..11, so 1 is added for the 1..12 wheel. The wheel index is the
            // value minus the range start, e.g. year 2024 with a start of 1900 is item 124.
            int value = selected.get(FIELDS[i]) + (i == 1 ? 1 : 0);
            wheels[i].setAdapter(new NumericWheelAdapter(ranges[i][0], ranges[i][1]));
            wheels[i].setCurrentItem(value - ranges[i][0]);
        }
    }

    private void onWheelChanged() {
        Calendar c = (Calendar) selected.clone();
        // The day is set to 1 first so that setting the month cannot roll over: starting from 31
        // January, a move to February would otherwise land in March.
        c.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 6; i++) {
            if (wheels[i] != null && i != 2) {
                int value = (Integer) wheels[i].getAdapter().getItem(wheels[i].getCurrentItem());
                c.set(FIELDS[i], value - (i == 1 ? 1 : 0));
            }
        }
        int day = wheels[2] != null
                ? (Integer) wheels[2].getAdapter().getItem(wheels[2].getCurrentItem())
                : selected.get(Calendar.DAY_OF_MONTH);
        // The wheel's day is cut to the new month's length, e.g. 31 becomes 28 in February 2023.
        c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        selected.setTimeInMillis(c.getTimeInMillis());
        clampSelected();
        updateWheels();
        if (config.timeSelectCallback != null) {
            config.timeSelectCallback.onTimeSelect(selected.getTime());
        }
    }

    @Override
    public void returnData() {
        if (config.dateSelectListener != null) {
            config.dateSelectListener.onPick(new Date(selected.getTimeInMillis()), contentView);
        }
    }

    /**
     * The same as returnData.
     */
    public void confirm() {
        returnData();
    }
}
