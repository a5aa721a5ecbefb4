/*
 * A serializable value for one calendar cell whose identity is its date alone. compareTo, equals
 * and hashCode use only year, month and day, so dayStatus and the three flags never affect
 * equality or ordering.
 */
package com.renrorel.german.ui.home.coterie.punch.widget;

import java.io.Serializable;

/**
 * One cell of the punch calendar: its date (month 1-12; day 0 is an empty cell), its state for the punch
 * (dayStatus: 0 before joining, 1 past, 2 today, 3 before the range end, 4 later) and its flags. Two items are
 * equal, and ordered, by their date.
 */
public class DayItem implements Comparable<DayItem>, Serializable {

    public int year;

    public int month;

    public int day;

    public int dayStatus;

    public boolean isSelected;

    public boolean isToday;

    public boolean isPunch;

    @Override
    public int compareTo(DayItem other) {
        // Compares year first, then month, then day, so cells sort in calendar order.
        if (year != other.year) return Integer.compare(year, other.year);
        if (month != other.month) return Integer.compare(month, other.month);
        return Integer.compare(day, other.day);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DayItem)) return false;
        DayItem other = (DayItem) o;
        return year == other.year && month == other.month && day == other.day;
    }

    @Override
    public int hashCode() {
        // Equal dates always give equal hashes, as equals requires. For example, year 1, month 2,
        // day 3 gives (1*12+2)*31+3 = 437.
        return (year * 12 + month) * 31 + day;
    }
}
