/*
 * Draws one month of day cells on a card background and turns horizontal swipes and taps into
 * month changes and day picks. setPunchData loads the month's DayItem grid from the
 * CalendarManager singleton, assigns each cell a status, a punch flag, a selection flag and a
 * today flag, and reports the month. onMeasure, onDraw and handleTap then use the same rule to
 * pick a 4-, 5- or 6-row layout from the cells in column 0 of rows 4 and 5. dispatchTouchEvent
 * fixes the swipe direction, and onTouchEvent either slides the month or hit-tests a cell and
 * notifies the date-picked listener.
 */
package com.renrorel.german.ui.home.coterie.punch.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Parcelable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.renrorel.german.MyApp;
import com.renrorel.german.R;
import com.renrorel.german.api.request.PunchCalendarResponse;
import com.renrorel.german.extension.ContextExtKt;
import com.renrorel.german.extension.TimeFormatUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class MonthView extends View {


    /**
     * These colors are read from MyApp.instance when the class loads, so the application instance
     * must exist before this view class is first used.
     */
    public static int contentTextColor = MyApp.instance.getResources().getColor(R.color.colorContentText);
    public static int assistTextColor = MyApp.instance.getResources().getColor(R.color.colorAssistText);
    public static int selectedTextColor = 0xFFFFFFFF;
    private static int cardBgColor = MyApp.instance.getResources().getColor(R.color.colorCardBgLevel1);

    protected Paint assistPaint;

    protected Paint dayPaint;

    protected Paint selectedTextPaint;

    protected Paint selectedFillPaint;

    protected Paint punchRingPaint;

    protected Paint backgroundPaint;

    public int textSize;

    private int currentMonth, currentYear;

    private String todayLabel;

    private int horizontalPadding, topPadding, bottomPadding;

    /**
     * Pixel width of the week label measured at 12dp, which sets the column unit; cell size and
     * gaps are derived from it in computeLayout.
     */
    private int weekLabelWidth = -1;

    /**
     * The cache's grid for the shown month, which stays null until setPunchData or slideMonth
     * fills it. Measuring, drawing and tapping all read rows 4 and 5, so it must hold six rows
     * before the first layout pass.
     */
    private DayItem[][] dayItems;

    private int cornerRadius;

    private int cellSize;


    private int circleDiameter;

    private int cellGap;

    private int circleOffsetX;

    private OnMonthChangedListener monthListener;


    private int punchColor;


    /**
     * The device date parsed at construction; setPunchData replaces it with the matching cell
     * object from the grid, so selectToday passes that same instance.
     */
    private DayItem today;


    /**
     * These cell rectangles for each possible row count are rebuilt in computeLayout, and onDraw
     * and handleTap pick the set that matches the rows in use.
     */
    private final Region[][] regions4Rows = new Region[4][7];
    private final Region[][] regions5Rows = new Region[5][7];
    private final Region[][] regions6Rows = new Region[6][7];

    /**
     * Scratch arrays reused on every draw; the length of the one chosen sets how many rows onDraw
     * iterates.
     */
    private final DayItem[][] items4Rows = new DayItem[4][7];
    private final DayItem[][] items5Rows = new DayItem[5][7];
    private final DayItem[][] items6Rows = new DayItem[6][7];


    private CalendarManager dataCache = CalendarManager.getInstance();

    void setOnDateChangeListener(OnMonthChangedListener listener) {
        this.monthListener = listener;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }


    /**
     * The parent is searched in onDraw for the remaining-stats layout, so it must contain a view
     * with that id.
     */
    public MonthView(Context context, View parent) {
        super(context);
        parentView = parent;
        initPaints(context);
    }


    private void initPaints(Context context) {
        todayLabel = context.getString(R.string.punch_calendar_today2);
        textSize = ContextExtKt.dp2px(context, 15);
        horizontalPadding = ContextExtKt.dp2px(context, 23);
        topPadding = ContextExtKt.dp2px(context, 8);
        bottomPadding = ContextExtKt.dp2px(context, 8);
        cornerRadius = ContextExtKt.dp2px(context, 8);

        Rect rect = new Rect();
        Paint mTextPaint = new Paint();
        mTextPaint.setTextSize(ContextExtKt.dp2px(context, 12));

        String weekLabel = context.getString(R.string.punch_calendar_week_0);
        mTextPaint.getTextBounds(weekLabel, 0, weekLabel.length(), rect);
        weekLabelWidth = rect.width();

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(cardBgColor);


        dayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dayPaint.setTextAlign(Paint.Align.CENTER);
        dayPaint.setTextSize(textSize);
        dayPaint.setColor(contentTextColor);

        assistPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        assistPaint.setTextAlign(Paint.Align.CENTER);
        assistPaint.setTextSize(textSize);
        assistPaint.setColor(assistTextColor);

        selectedTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedTextPaint.setTextAlign(Paint.Align.CENTER);
        selectedTextPaint.setTextSize(textSize);
        selectedTextPaint.setColor(selectedTextColor);
        selectedTextPaint.setFakeBoldText(true);

        selectedFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedFillPaint.setStyle(Paint.Style.FILL);
        selectedFillPaint.setTextSize(textSize);
        selectedFillPaint.setColor(punchColor);

        punchRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        punchRingPaint.setStyle(Paint.Style.STROKE);
        punchRingPaint.setTextSize(textSize);
        punchRingPaint.setColor(punchColor);
        punchRingPaint.setStrokeWidth(3);

        // The formatted date is split on "-" by parseDayItem, so it must come out as
        // year-month-day.
        today = parseDayItem(TimeFormatUtils.formatDateYmd(new Date(System.currentTimeMillis())));

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int rowCount = 4;
        // A 4-row month has a blank cell in column 0 of row 4. A 5-row month fills that cell but
        // leaves row 5 blank there, and a 6-row month fills both.
        if (dayItems[4][0].day > 0) {
            if (dayItems[5][0].day > 0) {
                rowCount = 6;
            } else {
                rowCount = 5;
            }
        }

        computeLayout(width);

        // For example, with 8dp paddings at 3× density (24px each), 5 rows and a cellSize of 147,
        // the height is 48 + 735 = 783.
        int height = topPadding + bottomPadding + (rowCount * cellSize);

        setMeasuredDimension(width, height);
    }

    private void computeLayout(int width) {
        // There are six gaps between seven labels. For example, width 1080, padding 69 and label
        // width 60 give (1080 − 138 − 420) / 6 = 87, so cellSize is 147.
        int columnSpaceWidth = (width - horizontalPadding * 2 - weekLabelWidth * 7) / 6;
        cellGap = columnSpaceWidth;

        int hotSlotWidth = (int) (width * 0.2f);
        // A swipe must cover 20% of the width to change the month, which is 216px on a 1080px
        // view.
        slideThresold = hotSlotWidth;


        cellSize = columnSpaceWidth + weekLabelWidth;
        // The circle is 38/46 of the cell: 147 × 38 / 46 = 121 with integer division.
        circleDiameter = cellSize * 38 / 46;
        // The regions start at x = 0 with a pitch of cellSize, so drawing shifts each center by
        // this amount to line up with the label columns; with the numbers above it is 69 + 30 − 73
        // = 26. Hit-testing uses the unshifted regions.
        circleOffsetX = horizontalPadding + weekLabelWidth / 2 - cellSize / 2;

        for (int row = 0; row < regions4Rows.length; row++) {
            for (int col = 0; col < regions4Rows[row].length; col++) {
                Region region = new Region();
                region.set(col * cellSize, row * cellSize, col * cellSize + cellSize, row * cellSize + cellSize);
                regions4Rows[row][col] = region;
            }
        }

        for (int row = 0; row < regions5Rows.length; row++) {
            for (int col = 0; col < regions5Rows[row].length; col++) {
                Region region = new Region();
                // Only the 5-row set is moved down by topPadding; the 4- and 6-row sets start at y
                // = 0.
                region.set(col * cellSize, row * cellSize + topPadding, col * cellSize + cellSize, row * cellSize + cellSize + topPadding);
                regions5Rows[row][col] = region;
            }
        }

        for (int row = 0; row < regions6Rows.length; row++) {
            for (int col = 0; col < regions6Rows[row].length; col++) {
                Region region = new Region();
                region.set(col * cellSize, row * cellSize, col * cellSize + cellSize, row * cellSize + cellSize);
                regions6Rows[row][col] = region;
            }
        }

    }


    private float[] radii = new float[]{10, 10, 10, 10, 20, 20, 20, 20};
    private View parentView;

    @Override
    protected void onDraw(Canvas canvas) {

        int width = getWidth();
        int height = getHeight();

        RectF outsideRect = new RectF(0, 0, width, height);
        // The rounded rect rounds all four corners; this strip paints over the top ones so they
        // come out square.
        RectF punchRect = new RectF(0, 0, width, cornerRadius);

        // A strip of the same kind at the bottom squares the lower corners, but it is drawn only
        // under the condition below.
        RectF remainingRect = new RectF(0, height - cornerRadius, width, height);

        canvas.drawRoundRect(outsideRect, cornerRadius, cornerRadius, backgroundPaint);
        canvas.drawRect(punchRect, backgroundPaint);

        if (parentView.findViewById(R.id.punch_calendar_remaining_layout).getVisibility() == View.VISIBLE) {//如果显示下面的统计数据区域，才绘制底部圆角
            canvas.drawRect(remainingRect, backgroundPaint);
        }

        Region[][] regions;
        DayItem[][] newDayItems;

        // This uses the same row-count rule as onMeasure and handleTap, so the drawn rows, the hit
        // regions and the measured height agree.
        if (dayItems[4][0].day <= 0) { //4行
            clearItems(items4Rows);
            regions = regions4Rows;
            newDayItems = copyItems(dayItems, items4Rows);
        } else if (dayItems[5][0].day <= 0) {//5行
            clearItems(items5Rows);
            regions = regions5Rows;
            newDayItems = copyItems(dayItems, items5Rows);
        } else {//6行
            clearItems(items6Rows);
            regions = regions6Rows;
            newDayItems = copyItems(dayItems, items6Rows);
        }

        // newDayItems only sets the loop bounds; each cell is drawn from dayItems at the same
        // position.
        for (int row = 0; row < newDayItems.length; row++) {
            for (int col = 0; col < newDayItems[row].length; col++) {
                Rect bounds = regions[row][col].getBounds();
                drawDay(canvas, bounds, dayItems[row][col]);
            }
        }
    }

    /**
     * Styles are checked in order: selected (filled circle, white bold text), today (label text),
     * punched (ring), status 1 (normal color), and anything else in the assist color. Cells with
     * day 0 draw an empty string.
     */
    private void drawDay(Canvas canvas, Rect rect, DayItem item) {
        String number = "";
        if (item.day > 0) {
            number += (item.day);
        }

        if (item.isSelected) {
            canvas.drawCircle(rect.centerX() + circleOffsetX, rect.centerY(), circleDiameter / 2f, selectedFillPaint);
            // When the selected cell is today, it shows the today label inside the filled circle.
            drawCenteredText(canvas, rect, item.isToday ? todayLabel : number, selectedTextPaint);
        } else if (item.isToday) {
            drawCenteredText(canvas, rect, todayLabel, dayPaint);
        } else if (item.isPunch) {
            canvas.drawCircle(rect.centerX() + circleOffsetX, rect.centerY(), circleDiameter / 2f, punchRingPaint);
            drawCenteredText(canvas, rect, number, dayPaint);
        } else if (item.dayStatus == 1) {
            drawCenteredText(canvas, rect, number, dayPaint);
        } else {
            drawCenteredText(canvas, rect, number, assistPaint);
        }
    }

    private void drawCenteredText(Canvas canvas, Rect rect, String number, Paint paint) {
        // The baseline is set so the text box is centered on the rect. For example, ascent −14 and
        // descent 4 give centerY + 14 − 9 = centerY + 5.
        float baseLineLowerY = rect.centerY() + Math.abs(paint.ascent()) - (paint.descent() - paint.ascent()) / 2;
        canvas.drawText(number, rect.centerX() + circleOffsetX, baseLineLowerY, paint);
    }


    private int touchDownX;
    private int touchDownY;

    private int slideThresold;

    private enum SlideMode {VER, HOR}

    private SlideMode slideMode;

    private boolean isSlideDetecting;

    private boolean canPunchNow = true;

    private boolean isTodayPunched;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts by stopping the parent from intercepting, so this view
                // receives the moves.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Whichever axis first passes its threshold (100px horizontal, checked before 50px
                // vertical) fixes slideMode until the next ACTION_DOWN resets detection in
                // onTouchEvent.
                if (isSlideDetecting && Math.abs(touchDownX - ev.getX()) > 100) {
                    slideMode = SlideMode.HOR;
                    isSlideDetecting = false;
                } else if (isSlideDetecting && Math.abs(touchDownY - ev.getY()) > 50) {
                    slideMode = SlideMode.VER;
                    isSlideDetecting = false;
                }

                if (slideMode == SlideMode.VER) {
                    // A vertical gesture hands interception back to the parent so a scrolling
                    // container can take the gesture.
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d("Calander", "MonthView onTouchEvent ACTION_DOWN");
                slideMode = null;
                isSlideDetecting = true;
                touchDownX = (int) event.getX();
                touchDownY = (int) event.getY();
                break;
            case MotionEvent.ACTION_UP:
                Log.d("Calander", "MonthView onTouchEvent ACTION_UP" + slideMode);
                // A horizontal gesture that ends more than 25px from its start is consumed as a
                // swipe. It changes the month only if it covers at least slideThresold; moving
                // left goes forward, moving right goes back. Shorter or non-horizontal gestures
                // are treated as taps.
                if (slideMode == SlideMode.HOR) {

                    if (Math.abs(touchDownX - event.getX()) > 25) {
                        if (touchDownX > event.getX() && Math.abs(touchDownX - event.getX()) >= slideThresold) {
                            slideMonth(true);
                        } else if (touchDownX < event.getX() && Math.abs(touchDownX - event.getX()) >= slideThresold) {
                            slideMonth(false);
                        }
                        return true;
                    } else {
                        handleTap((int) event.getX(), (int) event.getY());
                    }

                } else {

                    handleTap((int) event.getX(), (int) event.getY());
                }
                break;
        }

        return true;
    }

    public void slideMonth(boolean forward) {
        if (forward) {
            // For example, forward from 12 gives 13 % 13 = 0, which becomes January of the next
            // year; back from 1 gives 0, which becomes December of the previous year.
            currentMonth = (currentMonth + 1) % 13;
            if (currentMonth == 0) {
                currentMonth = 1;
                currentYear++;
            }
        } else {
            currentMonth = (currentMonth - 1) % 12;
            if (currentMonth == 0) {
                currentMonth = 12;
                currentYear--;
            }
        }
        // The listeners hear about the new month, with day 1, type 2 and status 0, before dayItems
        // is replaced. This method itself does not request a layout or a redraw.
        notifyMonthChanged();
        notifyDatePicked(currentYear, currentMonth, 1, 2, 0);
        dayItems = dataCache.getMonthItems(currentYear, currentMonth);
    }

    private void setYearMonth(int year, int month) {
        currentYear = year;
        currentMonth = month;
        notifyMonthChanged();
        // A new month may need a different row count, so the view is measured again.
        requestLayout();
    }

    public interface OnDatePickedListener {
        void onDatePicked(int year, int month, int day, int pickedType, int dayType);
    }

    private OnDatePickedListener datePickedListener;

    interface OnMonthChangedListener {
        void onMonthChanged(int year, int month);
    }

    /**
     * clearItems empties a scratch array before copyItems overwrites the first target.length rows,
     * all seven columns each, from the source grid.
     */
    private void clearItems(DayItem[][] target) {
        for (DayItem[] items : target) {
            Arrays.fill(items, null);
        }
    }

    private DayItem[][] copyItems(DayItem[][] source, DayItem[][] target) {
        for (int row = 0; row < target.length; row++) {
            System.arraycopy(source[row], 0, target[row], 0, target[row].length);
        }
        return target;
    }


    /**
     * The region set is chosen by the same row rule as in drawing. The first cell that holds a
     * non-zero day and contains the point is picked; blank cells are never picked.
     */
    private void handleTap(int x, int y) {

        Region[][] regions;
        if (dayItems[4][0].day <= 0) {
            regions = regions4Rows;
        } else if (dayItems[5][0].day <= 0) {
            regions = regions5Rows;
        } else {
            regions = regions6Rows;
        }
        for (int row = 0; row < regions.length; row++) {
            for (int col = 0; col < regions[row].length; col++) {

                Region region = regions[row][col];

                if (dayItems[row][col].day > 0 && region.contains(x, y)) {
                    pickDay(dayItems[row][col]);
                    return;
                }
            }
        }
    }

    private void pickDay(DayItem day) {
        // The selection is stored only in the cache, and invalidate redraws the grid from it.
        dataCache.setSelectedDay(day);
        invalidate();

        isTodayPunched = false;

        // Taps start from type 1, which resolveDayType may override.
        notifyDatePicked(currentYear, currentMonth, day.day, resolveDayType(day, 1), day.dayStatus);
    }

    private int resolveDayType(DayItem day, int type) {
        // A status of 3 or higher maps to 4. Otherwise canPunchNow maps to 5, an unpunched day
        // maps to 0, and a punched day keeps 1. For example, a past punched day with canPunchNow
        // false reports 1.
        if (day.dayStatus >= 3) {
            type = 4;
        } else if (canPunchNow) {
            type = 5;
        } else if (!day.isPunch) {
            type = 0;
        }
        return type;
    }

    private void notifyMonthChanged() {
        if (monthListener != null) {
            monthListener.onMonthChanged(currentYear, currentMonth);
        }
    }

    private void notifyDatePicked(int year, int month, int day, int type, int status) {
        if (datePickedListener != null) {
            datePickedListener.onDatePicked(year, month, day, type,status);
        }
    }

    public void setOnDatePickedListener(OnDatePickedListener listener) {
        datePickedListener = listener;
    }


    public void setPunchData(int punchColor, DayItem currentItem, String joinDate, String todayDateStr, PunchCalendarResponse responseData) {
        this.punchColor = punchColor;
        punchRingPaint.setColor(punchColor);
        selectedFillPaint.setColor(punchColor);

        // The cast requires getDays to return an ArrayList instance.
        ArrayList<String> punchDates = (ArrayList<String>) responseData.getDays();

        canPunchNow = responseData.getMyCalendarPage();

        isTodayPunched = responseData.getDontSelectDay();

        DayItem joinDateItem = parseDayItem(joinDate);
        DayItem todayItem = parseDayItem(todayDateStr);
        ArrayList<DayItem> dayItemPunches = new ArrayList<>();

        // The items returned by the cache are changed in place below.
        dayItems = dataCache.getMonthItems(currentItem.year, currentItem.month);


        // A join date or today string that does not split into three parts falls back to the
        // device date.
        if (joinDateItem == null) {
            joinDateItem = today;
        }

        if (todayItem == null) {
            todayItem = today;
        }

        for (String date : punchDates) {
            dayItemPunches.add(parseDayItem(date));
        }

        for (DayItem[] dayItem : dayItems) {
            for (DayItem subItem : dayItem) {

                // Each cell is ranked by DayItem.compareTo. Before the join date gives 0, before
                // the device date gives 1, on it gives 2, before the server's today gives 3, and
                // otherwise 4. For example, with join on the 10th and today on the 15th, the 9th
                // is 0, the 12th is 1 and the 15th is 2.
                if (subItem.compareTo(joinDateItem) < 0) {
                    subItem.dayStatus = 0;
                } else if (subItem.compareTo(today) < 0) {
                    subItem.dayStatus = 1;
                } else if (subItem.equals(today)) {
                    subItem.dayStatus = 2;
                } else if (subItem.compareTo(todayItem) < 0) {
                    subItem.dayStatus = 3;
                } else {
                    subItem.dayStatus = 4;
                }

                // Each cell is checked against every punch date; this loop only sets the flag and
                // never clears it.
                for (DayItem punchDayItem : dayItemPunches) {
                    if (subItem.equals(punchDayItem)) {
                        subItem.isPunch = true;
                    }
                }

                // The requested day becomes selected unless isTodayPunched is set, and it is also
                // stored as the cache's selection.
                if (currentItem.day > 0 && subItem.equals(currentItem) && !isTodayPunched) {
                    subItem.isSelected = true;
                    dataCache.setSelectedDay(subItem);
                }

                if (!isTodayPunched && subItem.equals(today)) {
                    subItem.isToday = true;
                    // The today field is replaced with the cached cell, so later equality checks
                    // and selectToday use the grid's own object.
                    today = subItem;
                } else {
                    subItem.isToday = false;
                }
            }
        }

        setYearMonth(currentItem.year, currentItem.month);

        // This call has no null check, so a month listener must be registered before setPunchData.
        // The listener receives the month once through setYearMonth and again here.
        monthListener.onMonthChanged(currentItem.year, currentItem.month);
    }


    public DayItem getSelectedDayItem() {
        return dataCache.getSelectedDay();
    }


    private DayItem parseDayItem(String dateStr) {
        // Only strings of exactly three "-"-separated parts produce an item; anything else returns
        // null. A non-numeric part throws NumberFormatException.
        String[] dateElems = dateStr.split("-");
        DayItem item = null;
        if (dateElems.length == 3) {
            item = new DayItem();
            item.year = Integer.parseInt(dateElems[0]);
            item.month = Integer.parseInt(dateElems[1]);
            item.day = Integer.parseInt(dateElems[2]);
        }
        return item;
    }

    public void selectToday() {
        selectDay(today);
    }

    public void selectDay(DayItem todayDate) {
        DayItem selectedDay = dataCache.getSelectedDay();
        // Picking the day that is already selected while its month is shown does nothing.
        // Otherwise the pick is reported with type 3 and status 0, and the stored selection is not
        // changed here.
        if (selectedDay != null && todayDate.equals(selectedDay)) {//重复选中
            if (currentYear == selectedDay.year && currentMonth == selectedDay.month) {//当月
                return;
            } else {
                notifyDatePicked(todayDate.year, todayDate.month, todayDate.day, 3, 0);
            }
        } else {
            notifyDatePicked(todayDate.year, todayDate.month, todayDate.day, 3, 0);
        }

    }
}
