/*
 * A mutable settings holder shared by a builder and the picker views. Its fields are filled in
 * before a BasePickerView subclass is constructed, and that subclass reads them once while it
 * builds its dialog and wheels. Only pickerType is fixed at construction.
 */
package com.renrorel.german.widget.pickerview.configure;

import android.content.Context;
import android.graphics.Color;

import com.renrorel.german.widget.pickerview.listener.ChoiceListener;
import com.renrorel.german.widget.pickerview.listener.DatePickListener;
import com.renrorel.german.widget.pickerview.listener.OnLayoutCustomListener;
import com.renrorel.german.widget.pickerview.listener.OnOptionsSelectListener;
import com.renrorel.german.widget.pickerview.listener.TimeSelectCallback;

import java.util.Calendar;

/**
 * Everything a picker builder collects; the picker views read it when they are built.
 */
public class PickerConfig {
    public static final int TYPE_PICKER_OPTIONS = 1;
    public static final int TYPE_PICKER_TIME = 2;

    public final int pickerType;

    public Context context;
    // 0: the default header with cancel / confirm buttons
    public int layoutRes;
    /**
     * Receives the inflated custom layout during the picker's construction; it is ignored when
     * layoutRes is 0.
     */
    public OnLayoutCustomListener customListener;

    public OnOptionsSelectListener optionsSelectListener;
    public ChoiceListener choiceListener;

    public DatePickListener dateSelectListener;
    public TimeSelectCallback timeSelectCallback;
    // year, month, day, hour, minute, second
    public boolean[] type = new boolean[]{true, true, true, false, false, false};
    /**
     * The initial selection and the bounds. A null date starts at the current time, and null
     * bounds fall back to fixed defaults in TimePickerView.
     */
    public Calendar date;
    public Calendar startDate;
    public Calendar endDate;
    public String yearLabel;
    public String monthLabel;
    public String dayLabel;
    public String hourLabel;
    public String minuteLabel;
    public String secondLabel;

    public int submitColor = 0xFF057DFF;
    public int cancelColor = 0xFF057DFF;
    /**
     * The colours are ARGB ints, applied to the header buttons, the background and every wheel.
     */
    public int bgColor = Color.WHITE;
    // sp
    public int textSize = 18;
    public int dividerColor = 0xFFD5D5D5;
    public int textColorCenter = 0xFF2A2A2A;
    public int textColorOut = 0xFFA8A8A8;
    public int labelColor = 0xFF2A2A2A;
    public float lineSpacingMultiplier = 1.6f;
    public boolean centerLabel = true;
    public boolean cyclic = false;
    /**
     * Controls touch-outside cancel. BasePickerView's setCancelable can only narrow it and never
     * turns it on when this is false.
     */
    public boolean outSideCancelable = true;
    public boolean isDialog = false;

    public PickerConfig(int pickerType) {
        this.pickerType = pickerType;
    }
}
