/*
 * An adapter interface: implementers write onDateSelected, and the inherited onPick forwards every
 * picked date and view to it.
 */
package com.renrorel.german.widget.picker.listener;

import android.view.View;

import java.util.Date;

/**
 * The date-pick callback for callers that name it onDateSelected.
 */
public interface DatePickListener extends com.renrorel.german.widget.pickerview.listener.DatePickListener {

    void onDateSelected(Date date, View v);

    @Override
    default void onPick(Date date, View v) {
        onDateSelected(date, v);
    }
}
