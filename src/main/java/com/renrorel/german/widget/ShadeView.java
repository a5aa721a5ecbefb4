/*
 * Custom view that draws a filled circle painted with a horizontal linear gradient of the colors
 * passed to setColor. The circle's diameter is the smaller of the view's width and height, and it
 * sits at the top-left corner.
 */
package com.renrorel.german.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.renrorel.german.R;

public class ShadeView extends View {

    private int[] colors;
    private Paint paint;

    public ShadeView(Context context) {
        super(context);
        initPaint();
    }

    public ShadeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // 初始化画笔
        initPaint();
    }

    /**
     * Sets up a red 20-pixel stroke, which onDraw switches to a fill style on every draw.
     */
    private void initPaint() {
        // 创建画笔
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        // 设置画笔绘制为空心
        paint.setStyle(Paint.Style.STROKE);
        // 设置画笔宽度
        paint.setStrokeWidth(20);
    }

    /**
     * Stores the gradient colors as given and requests a redraw so they are used at once.
     */
    public void setColor(int[] colors) {
        this.colors = colors;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 在此绘制图形
        int radius_w = getWidth();
        int radius_h = getHeight();
        // Uses the shorter side so the circle fits, e.g. a 100x60 view draws a circle of radius 30
        // centred at (30,30).
        if (radius_w != radius_h) {
            radius_w = Math.min(radius_w, radius_h);
        }
        // The gradient runs from x 0 to the diameter with evenly spaced colors (null positions)
        // and clamps beyond that, so it spans exactly the circle.
        paint.setAntiAlias(true);

        //设置填充方式
        paint.setStyle(Paint.Style.FILL);
        //设置画笔 的颜色
        paint.setColor(getResources().getColor(R.color.color_FFFFFF));

        //参数一为渐变起初点坐标x位置，参数二为y轴位置，参数三和四分辨对应渐变终点
        paint.setShader(new LinearGradient(0, 0, radius_w, 0, colors, null,
                Shader.TileMode.CLAMP));

        // 绘制圆
        canvas.drawCircle(radius_w / 2, radius_w / 2, radius_w / 2, paint);
    }
}
