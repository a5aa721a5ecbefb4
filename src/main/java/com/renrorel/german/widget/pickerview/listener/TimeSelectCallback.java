/*
 * TimePickerView calls it after each wheel change, once the date has been clamped.
 */
package com.renrorel.german.widget.pickerview.listener;

import java.util.Date;

/**
 * Called each time a time picker's wheels come to rest on a new date, before it is confirmed.
 */
public interface TimeSelectCallback {

    void onTimeSelect(Date date);
}
