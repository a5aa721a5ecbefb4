/*
 * Wheel adapter over the inclusive integer range minValue to maxValue, computed without storing a
 * list.
 */
package com.renrorel.german.widget.adapter;

import com.renrorel.german.widget.contrarywind.adapter.WheelAdapter;

public class NumericWheelAdapter implements WheelAdapter {

    private int maxValue;

    private int minValue;

    public NumericWheelAdapter(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public Object getItem(int index) {
        // Index i maps to minValue + i, e.g. range 1..12 gives 12 items and index 11 yields 12; an
        // out-of-range index yields 0.
        if (index >= 0 && index < getItemCount()) {
            return minValue + index;
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return maxValue - minValue + 1;
    }
}
