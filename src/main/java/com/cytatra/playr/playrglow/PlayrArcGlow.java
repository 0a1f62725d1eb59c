/*
 * Draws a ring progress indicator: a full circle in the inactive color, with an arc in the active
 * color over it. The arc starts at 12 o'clock and runs clockwise for the given percentage of 360
 * degrees. The color and width setters update the two paints directly and invalidate. Width and
 * blur also request a layout, because onMeasure squares the view and insets the ring by half the
 * stroke plus a blur margin. The percentage stays on the 0..100 scale and is animated through the
 * percentage property after a delay.
 */
package com.cytatra.playr.playrglow;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class PlayrArcGlow extends View {
    private float lineWidth = 4;
    /**
     * Used only in onMeasure as extra inset; neither paint applies it.
     */
    private float blur = 0;

    private int inactiveColor = Color.GRAY;
    private int activeColor = Color.WHITE;

    /**
     * On the 0..100 scale, stored exactly as given.
     */
    private float percentage = 0;

    private RectF arcRect;

    private Paint inactivePaint;
    private Paint activePaint;

    public PlayrArcGlow(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        arcRect = new RectF();

        inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        inactivePaint.setColor(inactiveColor);
        inactivePaint.setStyle(Paint.Style.STROKE);
        // This paint has no round cap; the full circle has no ends, so a cap would not show.
        inactivePaint.setStrokeWidth(lineWidth);

        activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activePaint.setColor(activeColor);
        activePaint.setStyle(Paint.Style.STROKE);
        // Round caps extend the active arc by half a stroke past both of its ends.
        activePaint.setStrokeCap(Paint.Cap.ROUND);
        activePaint.setStrokeWidth(lineWidth);
    }

    public void setInactiveColor(int inactiveColor) {
        this.inactiveColor = inactiveColor;
        inactivePaint.setColor(inactiveColor);

        invalidate();
    }

    public void setActiveColor(int activeColor){
        this.activeColor = activeColor;
        activePaint.setColor(activeColor);

        invalidate();
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;

        invalidate();
    }

    /**
     * Lets the animator start from the value shown.
     */
    public float getPercentage() {
        return percentage;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;

        activePaint.setStrokeWidth(lineWidth);
        inactivePaint.setStrokeWidth(lineWidth);

        invalidate();
        requestLayout();
    }

    public void setBlur(float blur) {
        this.blur = blur;

        invalidate();
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // For example, 25 gives 90 degrees. There is no clamp here, and drawArc draws a complete
        // circle once the sweep reaches 360.
        float sweepAngle = (360f * percentage) / 100;

        canvas.drawArc(arcRect, 0, 360, false, inactivePaint);
        // -90 is 12 o'clock, because canvas angles start at 3 o'clock and grow clockwise.
        canvas.drawArc(arcRect, -90, sweepAngle, false, activePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width  = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        width = Math.min(width, height);

        setMeasuredDimension(width, width);

        // With lineWidth 10 and blur 6, the offset is 5 + 4 = 9, so a 200px view gets a rect from
        // 9 to 191. The half stroke keeps the stroke inside the view's bounds.
        float offset = lineWidth / 2 + blur / 1.5f;

        arcRect.set(offset, offset, width - offset, width - offset);
    }

    public void setPercentageWithAnimation(float percentage) {

        // The animator calls setPercentage from getPercentage's value, starting after a 500 ms
        // delay and running for 750 ms.
        ObjectAnimator animation = ObjectAnimator.ofFloat(this, "percentage", percentage);
        animation.setDuration(750);
        animation.setStartDelay(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();
    }
}
