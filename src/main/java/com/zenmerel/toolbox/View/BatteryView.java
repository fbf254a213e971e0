/*
 * Custom view that draws a battery icon: horizontal when orientation is 0, vertical otherwise. The
 * XML constructor reads the color, orientation and power attributes from the Battery styleable.
 * onMeasure caches the size that both draw methods scale from. setPower and setColor change state
 * and call invalidate so onDraw repaints.
 */
package com.zenmerel.toolbox.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zenmerel.toolbox.R;

public class BatteryView extends View {

    /**
     * mPower is the charge percentage and mColor paints the outline; width and height cache the
     * last measured size.
     */
    private int mPower = 100, orientation, mColor,width,height;
    public BatteryView(Context context) {
        super(context);
    }
    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.Battery);
        mColor = array.getColor(R.styleable.Battery_color, Color.WHITE);
        orientation = array.getInt(R.styleable.Battery_batteryOrientation, 0);
        mPower = array.getInt(R.styleable.Battery_power, 100);
        // These read 0 until the view is measured, and onMeasure overwrites them.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (orientation == 0) {
            drawHorizontalBattery(canvas);
        } else {
            drawVerticalBattery(canvas);
        }
    }

    private void drawHorizontalBattery(Canvas canvas){
        Paint paint = new Paint();
        paint.setColor(mColor);
        paint.setStyle(Paint.Style.STROKE);
        // The line is a twentieth of the width and inset by half its thickness so it stays inside
        // the view. The right edge leaves room for the terminal nub.
        float stroke = width/20f;
        float border = stroke/2;
        paint.setStrokeWidth(stroke);

        RectF rectF = new RectF(border, border, width - stroke -border, height -border);
        canvas.drawRect(rectF,paint);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        // The fill starts inside the outline at stroke and ends at most at its inner right edge,
        // width - 2*stroke. Example: width 200 (stroke 10) at 50% gives w = 50 * 170 / 100 = 85,
        // so the fill spans 10 to 95.
        float w = mPower * (width - 3*stroke)/100f;
        rectF = new RectF(stroke, stroke, stroke + w, height - stroke);
        // Below 20 percent the fill is red, otherwise green.
        if (mPower < 20) {
            paint.setColor(Color.RED);
        } else {
            paint.setColor(Color.GREEN);
        }
        canvas.drawRect(rectF, paint);

        // The nub fills the rightmost stroke width over the middle half of the height.
        rectF = new RectF(width - stroke, height * 0.25f, width, height * 0.75f);
        paint.setColor(mColor);
        canvas.drawRect(rectF, paint);
    }

    private void drawVerticalBattery(Canvas canvas){
        Paint paint = new Paint();
        paint.setColor(mColor);
        paint.setStyle(Paint.Style.STROKE);
        float stroke = height / 20f;
        float border = stroke / 2;
        paint.setStrokeWidth(stroke);
        // The vertical form scales from the height; roundSize, the stroke rounded to whole pixels,
        // is the top band kept for the terminal.
        int roundSize = (int)(stroke + 0.5f);

        RectF rectF = new RectF(border, roundSize+border, width - border, height - border);
        canvas.drawRect(rectF, paint);
        paint.setStrokeWidth(0);
        // h is the empty part above the fill. With height 200, stroke is 10 and roundSize is 10,
        // so at 30% h = 180 * 70 / 100 = 126 and the fill runs from 146 to 190.
        float h = (height - roundSize - stroke) * (100 - mPower) / 100f ;
        rectF = new RectF(stroke, roundSize+stroke+h, width - stroke, height - stroke);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rectF, paint);

        // The terminal is the middle half of the width in the top band, painted in the outline
        // color like the fill.
        rectF = new RectF(width / 4f, 0, width * 0.75f, roundSize);
        canvas.drawRect(rectF, paint);
    }

    /**
     * 设置电量（0-100）
     */
    public void setPower(int power) {
        this.mPower = power;
        // Only negative values are replaced, by 100; other values are stored as given.
        if (power < 0) {
            this.mPower = 100;
        }
        invalidate();
    }

    public void setColor(int color){
        this.mColor=color;
        invalidate();
    }

    public int getPower(){
        return this.mPower;
    }
}
