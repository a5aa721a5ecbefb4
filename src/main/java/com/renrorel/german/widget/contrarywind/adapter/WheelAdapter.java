/*
 * WheelView bounds its selection by getItemCount and draws getItem's value for each row.
 */
package com.renrorel.german.widget.contrarywind.adapter;

/**
 * The items of one picker wheel: how many there are and the item at a position (shown with toString).
 */
public interface WheelAdapter {

    Object getItem(int index);

    int getItemCount();
}
