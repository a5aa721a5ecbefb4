/*
 * BasePickerView's constructor calls it only when the config names a custom layout resource.
 */
package com.renrorel.german.widget.pickerview.listener;

import android.view.View;

/**
 * Called once with the picker's custom layout after it is inflated, to wire its own buttons.
 */
public interface OnLayoutCustomListener {

    void onLayout(View v);
}
