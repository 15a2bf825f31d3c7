/*
 * Draws a full-size calibration screen: a black background, a yellow vertical line at lineX, and a
 * localized instruction string wrapped to the view's width, centered and starting at the vertical
 * middle. setCalibrationPosition moves the line and invalidates the view so onDraw runs again.
 */
package com.belrebex.framework.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.belrebex.tropico3demo.R;

class FeralNotchCalibrationView extends View
{
    public Paint linePaint;
    public Paint backgroundPaint;
    public int lineX = 0;

    public TextPaint textPaint;

    public FeralNotchCalibrationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        linePaint = new Paint();
        linePaint.setColor(Color.YELLOW);
        linePaint.setStrokeWidth(4.0f);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.BLACK);
        backgroundPaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(40.0f);
    }

    public void setCalibrationPosition(int x)
    {
        lineX = x;
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        canvas.drawLine(lineX, 0, lineX, getHeight(), linePaint);

        String str = getResources().getString(R.string.Startup_OverrideNotchSize);
        // The layout is rebuilt on every draw, so it always matches the current width and string.
        StaticLayout textLayout = new StaticLayout(str, textPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        // save and restore keep the translation from affecting later drawing on the canvas.
        canvas.save();
        canvas.translate(0, getHeight() / 2);
        textLayout.draw(canvas);
        canvas.restore();
    }
}
