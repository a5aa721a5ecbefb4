/*
 * An adapter interface: implementers write customLayout, and the inherited onLayout forwards the
 * inflated custom view to it.
 */
package com.renrorel.german.widget.picker.listener;

import android.view.View;

/**
 * The custom-layout callback for callers that name it customLayout.
 */
public interface OnLayoutCustomListener extends com.renrorel.german.widget.pickerview.listener.OnLayoutCustomListener {

    void customLayout(View v);

    @Override
    default void onLayout(View v) {
        customLayout(v);
    }
}
