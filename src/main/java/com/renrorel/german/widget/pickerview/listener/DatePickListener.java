/*
 * A single-method callback that TimePickerView's returnData calls with a new Date and the picker's
 * content view.
 */
package com.renrorel.german.widget.pickerview.listener;

import android.view.View;

import java.util.Date;

/**
 * Called with the picked date when a time picker returns its data (returnData / confirm).
 */
public interface DatePickListener {

    void onPick(Date date, View v);
}
