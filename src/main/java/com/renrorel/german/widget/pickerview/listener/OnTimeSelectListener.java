package com.renrorel.german.widget.pickerview.listener;

/**
 * The date-pick callback under its lambda name: {@code OnTimeSelectListener { date, v -> }}.
 */
public interface OnTimeSelectListener extends DatePickListener {
}
