/*
 * Feeds each raw offset from the app bar to three offset hooks. When the derived state differs
 * from the last one, it also makes one onStateChanged call.
 */
package com.renrorel.german.utils;

import com.google.android.material.appbar.AppBarLayout;

/**
 * An AppBarLayout offset listener that also reports when the bar becomes fully expanded, fully
 * collapsed or in between; subclasses override the callbacks they need.
 */
public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

    public enum State {
        EXPANDED,
        COLLAPSED,
        IDLE
    }

    /**
     * Starts at IDLE, so a first offset in mid-range reports nothing, while a first offset of 0
     * reports EXPANDED.
     */
    private State currentState = State.IDLE;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        onVerticalOffset(verticalOffset);
        onScrollOffset(verticalOffset);
        onOffsetChanged(verticalOffset);
        State state;
        if (verticalOffset == 0) {
            state = State.EXPANDED;
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            state = State.COLLAPSED;
        } else {
            state = State.IDLE;
        }
        if (state != currentState) {
            currentState = state;
            onStateChanged(appBarLayout, state);
        }
    }

    /**
     * The bar's offset (0 when expanded, negative as it collapses), on every change.
     */
    public void onVerticalOffset(int offset) {
    }

    public void onScrollOffset(int offset) {
    }

    public void onOffsetChanged(int offset) {
    }

    public void onStateChanged(AppBarLayout appBarLayout, State state) {
    }
}
