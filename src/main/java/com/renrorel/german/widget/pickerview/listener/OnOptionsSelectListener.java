/*
 * OptionsPickerView passes its wheel position, zeros for the other two positions, and its content
 * view.
 */
package com.renrorel.german.widget.pickerview.listener;

import android.view.View;

/**
 * Called with the selected positions of the three option wheels when an options picker returns its data.
 */
public interface OnOptionsSelectListener {

    void onOptionsSelect(int options1, int options2, int options3, View v);
}
