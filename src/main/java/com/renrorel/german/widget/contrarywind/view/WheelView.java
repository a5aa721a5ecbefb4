/*
 * A picker View five item heights tall that draws the rows around currentItem shifted by offset,
 * which is the part of a drag not yet turned into whole-item steps. Each move adds the finger's
 * delta to offset and turns every half item height crossed into a step of currentItem, keeping the
 * remainder. Release drops the offset and reports the index. Setters only store values and ask for
 * a redraw or a relayout.
 */
package com.renrorel.german.widget.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.renrorel.german.widget.contrarywind.adapter.WheelAdapter;

/**
 * One wheel of a picker: the selected item in the middle between two divider lines, its neighbours
 * above and below; dragging moves the selection item by item, and the listener hears the item it
 * stops on.
 */
public class WheelView extends View {

    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    private static final int VISIBLE_ITEMS = 5;

    private WheelAdapter adapter;
    private OnItemSelectedListener listener;
    private int currentItem;
    private boolean cyclic;
    private String label = "";
    private boolean centerLabel = true;
    /**
     * Row height is the text size times this, so 50 px text gives 80 px rows.
     */
    private float lineSpacingMultiplier = 1.6f;
    private int textColorCenter = 0xFF2A2A2A;
    private int textColorOut = 0xFFA8A8A8;
    private int dividerColor = 0xFFD5D5D5;
    private int labelColor = 0xFF2A2A2A;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downY;
    private float offset;

    public WheelView(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
        setTextSize(18);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // Reclamps the kept index to the new adapter, so index 9 becomes 4 with five items.
        setCurrentItem(currentItem);
        requestLayout();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int count = getCount();
        currentItem = count == 0 ? 0 : Math.max(0, Math.min(index, count - 1));
        // Any pending drag offset is dropped, so the new item is drawn at rest.
        offset = 0;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setLabel(String label, boolean centerOnly) {
        this.label = label == null ? "" : label;
        this.centerLabel = centerOnly;
        invalidate();
    }

    /**
     * @param sp text size in sp
     */
    public void setTextSize(int sp) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()));
        requestLayout();
    }

    public void setLineSpacingMultiplier(float multiplier) {
        lineSpacingMultiplier = multiplier;
        requestLayout();
    }

    public void setTextColorCenter(int color) {
        textColorCenter = color;
        invalidate();
    }

    public void setTextColorOut(int color) {
        textColorOut = color;
        invalidate();
    }

    public void setLabelColor(int color) {
        labelColor = color;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    private int getCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private float itemHeight() {
        return paint.getTextSize() * lineSpacingMultiplier;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With 80 px rows this asks for 400 px, though resolveSize still lets an exact parent size
        // win.
        int height = (int) (itemHeight() * VISIBLE_ITEMS);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        float itemHeight = itemHeight();
        float centerY = getHeight() / 2f;
        paint.setColor(dividerColor);
        // The divider lines bracket the centre row and are drawn even when there are no items.
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, paint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, paint);
        if (count == 0) {
            return;
        }
        // half is 3, so rows -3..3 are drawn. That is one row beyond each edge of the five visible
        // rows, filling the gap a drag opens.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                // The double modulo keeps negative indices in range: with 10 items, -2 becomes 8.
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            String text = String.valueOf(adapter.getItem(index));
            // drawText takes a baseline, so subtracting half of descent plus ascent centres the
            // glyphs on the row's middle.
            float y = centerY + i * itemHeight + offset - (paint.descent() + paint.ascent()) / 2;
            // The colour follows the row slot, so the centre colour stays with currentItem while
            // it slides.
            paint.setColor(i == 0 ? textColorCenter : textColorOut);
            canvas.drawText(text, getWidth() / 2f, y, paint);
            if (!label.isEmpty() && (i == 0 || !centerLabel)) {
                paint.setColor(labelColor);
                paint.setTextAlign(Paint.Align.LEFT);
                // The label starts at the right edge of the centred item text. The shared Paint is
                // switched to LEFT for the label and back to CENTER for the next row.
                canvas.drawText(label, getWidth() / 2f + paint.measureText(text) / 2, y, paint);
                paint.setTextAlign(Paint.Align.CENTER);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = getCount();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                // Keeps scrolling parents from intercepting the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - downY;
                downY = event.getY();
                float itemHeight = itemHeight();
                // Dragging down selects earlier items. With 80 px rows and offset 130, the wheel
                // steps back once, leaving offset 50. That is still above 40, so it steps again,
                // leaving -30. A non-cyclic wheel stops at its ends and keeps the excess offset.
                while (offset > itemHeight / 2 && count > 0 && (cyclic || currentItem > 0)) {
                    currentItem = cyclic ? (currentItem - 1 + count) % count : currentItem - 1;
                    offset -= itemHeight;
                }
                while (offset < -itemHeight / 2 && count > 0 && (cyclic || currentItem < count - 1)) {
                    currentItem = cyclic ? (currentItem + 1) % count : currentItem + 1;
                    offset += itemHeight;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The remaining offset is dropped, not animated. The listener hears every release
                // or cancel, even a tap that changed nothing.
                offset = 0;
                invalidate();
                if (listener != null) {
                    listener.onItemSelected(currentItem);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
