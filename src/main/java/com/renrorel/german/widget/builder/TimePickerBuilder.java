/*
 * Fluent builder for a time picker: setters store the date range, initial date, visible units,
 * labels, colors and behaviour flags in a single PickerConfig and return this, and build passes it
 * to a new TimePickerView. Several methods are plain aliases that delegate to another setter, so
 * either name sets the same field and the later call wins.
 */
package com.renrorel.german.widget.builder;

import android.content.Context;

import com.renrorel.german.widget.pickerview.configure.PickerConfig;
import com.renrorel.german.widget.pickerview.listener.DatePickListener;
import com.renrorel.german.widget.pickerview.listener.OnLayoutCustomListener;
import com.renrorel.german.widget.pickerview.listener.TimeSelectCallback;
import com.renrorel.german.widget.pickerview.view.TimePickerView;

import java.util.Calendar;

public class TimePickerBuilder {
    // 选择器类型：时间
    private PickerConfig config = new PickerConfig(2);

    /**
     * The context and the date listener are the only values set here; every other field keeps the
     * value PickerConfig(2) gave it unless a setter changes it.
     */
    public TimePickerBuilder(Context context, DatePickListener listener) {
        config.context = context;
        config.dateSelectListener = listener;
    }

    /**
     * @param type 显示时间单位
     */
    public TimePickerBuilder setType(boolean[] type) {
        // The caller's array reference is stored here, not a copy.
        config.type = type;
        return this;
    }

    public TimePickerBuilder setSubmitColor(int color) {
        config.submitColor = color;
        return this;
    }

    public TimePickerBuilder setCancelColor(int color) {
        config.cancelColor = color;
        return this;
    }

    public TimePickerBuilder setBgColor(int color) {
        config.bgColor = color;
        return this;
    }

    public TimePickerBuilder setTextSize(int textSizeSp) {
        config.textSize = textSizeSp;
        return this;
    }

    /**
     * Sets the initially selected date; the Calendar reference is stored as given.
     */
    public TimePickerBuilder setDate(Calendar date) {
        config.date = date;
        return this;
    }

    public TimePickerBuilder setLayoutRes(int res, OnLayoutCustomListener customListener) {
        config.layoutRes = res;
        config.customListener = customListener;
        return this;
    }

    /**
     * Start and end are stored together without any check on their order.
     */
    public TimePickerBuilder setRangeDate(Calendar startDate, Calendar endDate) {
        config.startDate = startDate;
        config.endDate = endDate;
        return this;
    }

    public TimePickerBuilder setLineSpacingMultiplier(float lineSpacingMultiplier) {
        config.lineSpacingMultiplier = lineSpacingMultiplier;
        return this;
    }

    public TimePickerBuilder setDividerColor(int color) {
        config.dividerColor = color;
        return this;
    }

    public TimePickerBuilder setTextColorCenter(int color) {
        config.textColorCenter = color;
        return this;
    }

    public TimePickerBuilder setCenterLabel(boolean centerLabel) {
        config.centerLabel = centerLabel;
        return this;
    }

    /**
     * Overwrites all six unit labels in one call, so passing null for a unit replaces any earlier
     * label for it.
     */
    public TimePickerBuilder setLabel(String yearLabel, String monthLabel, String dayLabel,
                                      String hourLabel, String minuteLabel, String secondLabel) {
        config.yearLabel = yearLabel;
        config.monthLabel = monthLabel;
        config.dayLabel = dayLabel;
        config.hourLabel = hourLabel;
        config.minuteLabel = minuteLabel;
        config.secondLabel = secondLabel;
        return this;
    }

    public TimePickerBuilder setTimeSelectChangeListener(TimeSelectCallback timeSelectCallback) {
        config.timeSelectCallback = timeSelectCallback;
        return this;
    }

    /**
     * Alias for setTextSize.
     */
    public TimePickerBuilder setContentTextSize(int textSizeSp) {
        return setTextSize(textSizeSp);
    }

    public TimePickerBuilder setTextColorOut(int color) {
        config.textColorOut = color;
        return this;
    }

    public TimePickerBuilder setLabelColor(int color) {
        config.labelColor = color;
        return this;
    }

    public TimePickerBuilder setCyclic(boolean cyclic) {
        config.cyclic = cyclic;
        return this;
    }

    /**
     * false: a touch outside the picker does not close it.
     */
    public TimePickerBuilder setOutsideCancelable(boolean cancelable) {
        config.outSideCancelable = cancelable;
        return this;
    }

    /**
     * true: shown in the middle of the screen; false: at the bottom.
     */
    public TimePickerBuilder isDialog(boolean isDialog) {
        config.isDialog = isDialog;
        return this;
    }

    /**
     * Alias for setLayoutRes; the resource and the listener are set together.
     */
    public TimePickerBuilder setCustomLayout(int res, OnLayoutCustomListener customListener) {
        return setLayoutRes(res, customListener);
    }

    /**
     * Alias for setRangeDate.
     */
    public TimePickerBuilder setDateRange(Calendar startDate, Calendar endDate) {
        return setRangeDate(startDate, endDate);
    }

    /**
     * Alias for setLineSpacingMultiplier.
     */
    public TimePickerBuilder setLineSpacing(float lineSpacingMultiplier) {
        return setLineSpacingMultiplier(lineSpacingMultiplier);
    }

    /**
     * Alias for setLabel, so all six labels are replaced.
     */
    public TimePickerBuilder setLabels(String yearLabel, String monthLabel, String dayLabel,
                                       String hourLabel, String minuteLabel, String secondLabel) {
        return setLabel(yearLabel, monthLabel, dayLabel, hourLabel, minuteLabel, secondLabel);
    }

    /**
     * Alias for setTimeSelectChangeListener.
     */
    public TimePickerBuilder setTimeSelectCallback(TimeSelectCallback timeSelectCallback) {
        return setTimeSelectChangeListener(timeSelectCallback);
    }

    /**
     * Each build creates a new view from the same config object, so settings made before one build
     * carry into the next.
     */
    public TimePickerView build() {
        return new TimePickerView(config);
    }
}
