/*
 * Wheel adapter backed by a list, giving its size and its elements by index.
 */
package com.renrorel.german.widget.adapter;

import com.renrorel.german.widget.contrarywind.adapter.WheelAdapter;

import java.util.List;

public class ArrayWheelAdapter<T> implements WheelAdapter {
    private List<T> items;

    public ArrayWheelAdapter(List<T> items) {
        this.items = items;
    }

    @Override
    public Object getItem(int index) {

        // An out-of-range index returns an empty string instead of throwing.
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        }
        return "";
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
