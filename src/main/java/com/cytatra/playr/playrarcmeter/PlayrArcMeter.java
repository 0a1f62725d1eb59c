/*
 * Draws a gauge: an open arc stroked with a sweep gradient, plus a white dot placed along the arc
 * at a fraction of its sweep. Setters store the angles, width, colors, stops and fraction, then
 * invalidate. Those that change the inset also request a layout, because onMeasure squares the
 * view and derives arcRect from lineWidth and the dot size. onDraw builds the shader from arcRect,
 * so the rect must be measured before the first draw. Callers pass percentages on a 0..100 scale,
 * and the view keeps them as a 0..1 fraction.
 */
package com.cytatra.playr.playrarcmeter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.cytatra.playr.utility.NumericUtility;
import com.facebook.react.bridge.ReadableArray;

public class PlayrArcMeter extends View {
    /**
     * Canvas angles start at 3 o'clock and grow clockwise, so 150 with a sweep of 240 runs from
     * the lower left over the top and ends at 390, which is 30 degrees, on the lower right.
     */
    private int startAngle = 150;
    private int sweepAngle = 240;
    private float lineWidth = 4;
    /**
     * A fraction from 0 to 1 of the sweep, marking where the dot sits; it is not the 0..100 value
     * that callers pass.
     */
    private float percentage = 0;

    private RectF arcRect;

    /**
     * Runs red, then orange, then green; with locations null, SweepGradient spaces them evenly
     * around the full circle.
     */
    private int[] colors = new int[] {Color.RED, Color.rgb(255, 128, 0), Color.GREEN};
    /**
     * Null keeps the colors evenly spaced; when set, SweepGradient needs it to be the same length
     * as colors.
     */
    private float[] locations = null;

    /**
     * Replaced on every onDraw, so this field only holds the most recent shader.
     */
    private Shader gradientShader;

    private boolean useLargePoint = false;

    private Paint dotPaint;
    private Paint gradientPaint;

    public PlayrArcMeter(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        arcRect = new RectF();

        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientPaint.setStyle(Paint.Style.STROKE);
        // Round caps extend each end of the arc by half the stroke width past its angles.
        gradientPaint.setStrokeCap(Paint.Cap.ROUND);
        gradientPaint.setStrokeWidth(lineWidth);

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(Color.WHITE);
    }

    public void setStartAngle(int startAngle) {
        this.startAngle = startAngle;

        invalidate();
    }

    public void setSweepAngle(int sweepAngle) {
        this.sweepAngle = sweepAngle;

        invalidate();
    }

    public void setPercentage(float percentage) {
        // For example, 75 is stored as 0.75, 120 is clamped to 100 and stored as 1.0, and -5 is
        // stored as 0.
        this.percentage = NumericUtility.clamp(percentage, 0, 100) / 100;

        invalidate();
    }

    /**
     * On the 0..100 scale that setPercentage takes, so an animation starts from the value shown.
     */
    public float getPercentage() {
        return percentage * 100;
    }

    public void setPercentageWithAnimation(float percentage) {
        percentage = NumericUtility.clamp(percentage, 0, 100);

        // The animator reads getPercentage for its start and drives setPercentage, so the values it
        // passes go through the same clamp and division.
        ObjectAnimator animation = ObjectAnimator.ofFloat(this, "percentage", percentage);
        // Runs for one second at a constant rate, so a jump from 0 to 100 moves the dot evenly
        // along the whole arc.
        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;

        // The paint's width has to follow the field; the layout request re-runs onMeasure, whose
        // inset depends on lineWidth.
        gradientPaint.setStrokeWidth(lineWidth);

        invalidate();
        requestLayout();
    }

    public void setColors(ReadableArray colors) {
        // Each entry is read with getInt, so JS must send packed ARGB ints. The whole array is
        // replaced, and SweepGradient needs at least two entries.
        int cs[] = new int[colors.size()];
        for (int i = 0; i < cs.length; i++) {
            cs[i] = colors.getInt(i);
        }

        this.colors = cs;

        invalidate();
        requestLayout();
    }

    public void setLocations(ReadableArray locations) {
        float ls[] = new float[locations.size()];
        for (int i = 0; i < ls.length; i++) {
            // Each stop is a double narrowed to float, a position from 0 to 1 around the
            // gradient's circle.
            ls[i] = (float)locations.getDouble(i);
        }

        this.locations = ls;

        invalidate();
        requestLayout();
    }

    public void setUseLargePoint(boolean useLargePoint) {
        this.useLargePoint = useLargePoint;

        // The dot size multiplier is part of the inset that onMeasure computes, so a layout pass
        // is needed.
        invalidate();
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // arcRect is inset equally on every side, so its center is also the center of the square
        // view.
        gradientShader = new SweepGradient(arcRect.centerX(), arcRect.centerY(), colors, locations);

        Matrix shaderTransform = new Matrix();
        // SweepGradient starts its colors at 3 o'clock; rotating by 90 degrees moves that seam to
        // 6 o'clock. For the default 150..390 arc, the seam then falls inside the 120-degree gap
        // at the bottom, and the arc covers gradient positions from about 0.17 to 0.83.
        shaderTransform.preRotate(90, arcRect.centerX(), arcRect.centerY());

        gradientShader.setLocalMatrix(shaderTransform);
        gradientPaint.setShader(gradientShader);

        canvas.drawArc(arcRect, startAngle, sweepAngle, false, gradientPaint);

        // This value is in degrees from the start angle. At 0.5, 240 × 0.5 = 120, so the dot sits
        // at 150 + 120 = 270, the top of the arc.
        float endPercentage = sweepAngle * percentage;
        // The dot is placed on the ellipse that arcRect bounds, which is the centerline of the
        // stroke. In a 200px view with lineWidth 10, the rect spans 11..189 with its center at
        // 100; at 270 degrees, cos is 0 and sin is -1, giving the point (100, 11).
        double x = (arcRect.width() / 2) * Math.cos(Math.toRadians(startAngle + endPercentage)) + arcRect.centerX();
        double y = (arcRect.height() / 2) * Math.sin(Math.toRadians(startAngle + endPercentage)) + arcRect.centerY();

        // Dot radius as a multiple of the line width.
        float radius = useLargePoint ? 1.5f : 1.1f;

        // The dot is drawn after the arc so it covers the stroke. With lineWidth 10, its radius is
        // 11, or 15 with the large point, the same as the inset.
        canvas.drawCircle((float)x, (float)y, lineWidth * radius, dotPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width  = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Both sides use the smaller dimension, which keeps the arc circular.
        width = Math.min(width, height);

        setMeasuredDimension(width, width);

        // Insets the arc by the dot's radius, which is wider than half the stroke, so the dot and
        // the stroke stay inside the view. A 200px view with lineWidth 10 gives a rect from 11 to
        // 189, or from 15 to 185 with the large point.
        float offset = lineWidth * (useLargePoint ? 1.5f : 1.1f);

        arcRect.set(offset, offset, width - offset, width - offset);
    }
}
