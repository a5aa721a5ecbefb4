/*
 * Builds a 6×7 grid of day numbers for a year and a 1-based month, laid out with Sunday first,
 * with 0 in cells before the first day and after the last. A single Calendar field is reused by
 * every call, so it is cleared and set again each time.
 */
package com.renrorel.german.ui.home.coterie.punch.widget;

import java.util.Calendar;

class MonthDayGrid {

    protected final Calendar calendar = Calendar.getInstance();

    /**
     * A year is a leap year when it is divisible by 4 but not by 100, or when it is divisible by
     * 400.
     */
    private boolean isLeapYear(int year) {
        return year % 4 == 0 && year % 100 != 0 || year % 400 == 0 ? true : false;
    }


    public int[][] buildMonthGrid(int year,int month) {
        calendar.clear();

        int[][] items = new int[6][7];

        // Calendar months are 0-based, so the 1-based month is shifted down by one before it is
        // set.
        calendar.set(year, month - 1, 1);

        int maxDate = 0;
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                maxDate = 31;
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                maxDate = 30;
                break;
            case 2:
                if (isLeapYear(year)) {
                    maxDate = 29;
                } else {
                    maxDate = 28;
                }
        }

        // column of the first day of the month (Sunday = 0)
        int offset = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        int dateCounter = 1;
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 7; col++) {
                items[row][col] = 0;
                // For example, if the 1st falls on a Wednesday, offset is 3, so row 0 holds 1–4 in
                // columns 3–6 and row 1 starts at 5; rows after the first stop filling once
                // maxDate is passed.
                if (row == 0 && col >= offset) {
                    items[row][col] = dateCounter;
                    dateCounter++;
                } else if (row > 0 && dateCounter <= maxDate) {
                    items[row][col] = dateCounter;
                    dateCounter++;
                }
            }
        }
        return items;
    }
}
