/*
 * Either method may be overridden. The pickers call onOptionsChanged, whose default forwards to
 * onOptionsSelected, whose default does nothing.
 */
package com.renrorel.german.widget.pickerview.listener;

/**
 * Called while the option wheels move, before the selection is confirmed. Implementations override
 * either name.
 */
public interface ChoiceListener {

    default void onOptionsChanged(int options1, int options2, int options3) {
        onOptionsSelected(options1, options2, options3);
    }

    default void onOptionsSelected(int options1, int options2, int options3) {
    }
}
