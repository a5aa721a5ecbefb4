/*
 * Holds the punch calendar's selected day in one process-wide instance and turns a month's day
 * numbers from MonthDayGrid into a 6x7 grid of DayItem cells. Callers read and change the
 * selection through getSelectedDay, getSelectDay and setSelectedDay. The selected flag lives on
 * the DayItem itself, so the manager and whichever grid holds that item share that state.
 */
package com.renrorel.german.ui.home.coterie.punch.widget;

import com.renrorel.german.extension.TimeFormatUtils;

import java.util.Date;
import java.util.HashMap;

/**
 * Process-wide singleton holding the selected day. getMonthItems builds fresh DayItems on every
 * call and does not use the cache map.
 */
public final class CalendarManager {

    private static volatile CalendarManager instance;

    /**
     * Double-checked locking. It relies on instance being volatile so that a fully built object is
     * published.
     */
    public static CalendarManager getInstance() {
        if (instance == null) {
            synchronized (CalendarManager.class) {
                if (instance == null) {
                    instance = new CalendarManager();
                }
            }
        }
        return instance;
    }

    private static final HashMap<Integer, HashMap<Integer, DayItem[][]>> cache = new HashMap<>();

    /**
     * Built once in the private constructor, so the whole process shares one MonthDayGrid.
     */
    private MonthDayGrid monthGrid;

    private CalendarManager() {
        monthGrid = new MonthDayGrid();
    }

    private DayItem selectedDay;


    public DayItem getSelectedDay() {
        return selectedDay;
    }

    /**
     * With nothing selected this falls back to today as formatted by
     * TimeFormatUtils.formatDateYmd. Otherwise it joins the fields with hyphens and no zero
     * padding, so a single-digit month or day stays one digit.
     */
    public String getSelectDay() {
        if (selectedDay == null) {
            return TimeFormatUtils.formatDateYmd(new Date(System.currentTimeMillis()));
        } else {
            return selectedDay.year + "-" + selectedDay.month + "-" + selectedDay.day;
        }
    }

    /**
     * Keeps only one DayItem flagged as selected by clearing the old item's flag before setting
     * the new one. A null argument clears the selection.
     */
    public void setSelectedDay(DayItem item) {

        // Passing the item that is already selected still leaves it selected: its flag is cleared
        // here and set again below.
        if (selectedDay != null) {
            selectedDay.isSelected = false;
        }

        if (item != null) {
            item.isSelected = true;
        }

        selectedDay = item;
    }

    /**
     * Always returns a new 6x7 grid, so flags set on an earlier grid for the same month are not
     * carried over.
     */
    public DayItem[][] getMonthItems(int year, int month) {

        DayItem[][] newDayItems = new DayItem[6][7];

        // The loops below read a 6x7 array from buildMonthGrid, so it must return at least that
        // many rows and columns.
        int[][] daynums = monthGrid.buildMonthGrid(year, month);

        for (int row = 0; row < newDayItems.length; row++) {
            for (int col = 0; col < newDayItems[row].length; col++) {
                // Blank cells still get the requested year and month; only their day number marks
                // them as empty. selectedDay keeps pointing at an item of an older grid, and a new
                // item with the same date is not flagged.
                DayItem item = new DayItem();
                item.year = year;
                item.month = month;
                item.day = daynums[row][col];
                newDayItems[row][col] = item;
            }
        }

        return newDayItems;
    }
}
