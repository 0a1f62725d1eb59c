/*
 * Square canvas that draws movement arrows from data supplied by its view manager. It keeps two
 * independent layers: a top-speed polyline whose first point carries an arrowhead, and a list of
 * power plays, each drawn as a straight arrow. The setters store the raw React Native collections
 * and invalidate the view, and onDraw converts them to canvas coordinates on every frame and
 * colours each stroke by speed. Arrow shapes are written as small path strings, parsed by readPath
 * into a Path, then rotated and positioned with Matrix transforms.
 */
package com.cytatra.playr.playr_canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

import java.util.ArrayList;
import java.util.HashMap;

public class PlayrArrowCanvasView extends View {

    /**
     * Each element is a two-number array. Index 0 is scaled by the view height, and index 1 is
     * flipped and scaled by the width, so values from 0 to 1 cover the whole canvas.
     */
    private ReadableArray mTopSpeedData;
    /**
     * Each element is a map holding start and end maps (each with x, y and timestamp) and a speed;
     * all of these are read as Doubles.
     */
    private ReadableArray mPowerPlaysData;
    private ReadableMap mPitchDetails;
    private double mTopSpeed;
    private Path mTopSpeedHeadPath;

    public PlayrArrowCanvasView(Context context) {
        super(context);

        init(context);
    }

    private void init(Context context) {

    }

    /**
     * Stores the data and invalidates the view, so the data appears on the next frame.
     */
    public void setTopSpeedData(ReadableArray positionalData, double topSpeed) {
        mTopSpeedData = positionalData;
        mTopSpeed = topSpeed;

        invalidate();
    }

    public void setPowerPlaysData(ReadableArray positionalData, ReadableMap pitch) {
        mPowerPlaysData = positionalData;
        mPitchDetails = pitch;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mTopSpeedData != null) {
            drawTopSpeedPath(canvas);
        }

        if (mPowerPlaysData != null) {
            drawPowerPlays(canvas);
        }
    }

    /**
     * Measures as a square whose side is the smaller of the two default sizes; for example, 400 by
     * 300 becomes 300 by 300.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int desiredHeight = View.getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        int desiredWidth = View.getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        int finalSize = Math.min(desiredWidth, desiredHeight);

        setMeasuredDimension(finalSize, finalSize);
    }

    private void drawPowerPlays(Canvas canvas) {
        ArrayList<HashMap> dataArray = (ArrayList<HashMap>) (ArrayList) mPowerPlaysData.toArrayList();

        for (HashMap powerPlay : dataArray) {
            Object start = powerPlay.get("start");
            Object end = powerPlay.get("end");
            Object speed = powerPlay.get("speed");

            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(4.5F);
            setPaintColorBySpeed(p, (Double) speed);

            HashMap startMap = (HashMap) start;
            float startX = ((Double) startMap.get("x")).floatValue();
            float startY = ((Double) startMap.get("y")).floatValue();
            double startTimestamp = ((Double) startMap.get("timestamp"));

            HashMap endMap = (HashMap) end;
            float endX = ((Double) endMap.get("x")).floatValue();
            float endY = ((Double) endMap.get("y")).floatValue();
            double endTimestamp = ((Double) endMap.get("timestamp"));

            float canvasWidth = getWidth();
            float canvasHeight = getHeight();

            float pitchWidth = mPitchDetails.getType("width") == ReadableType.String ? Float.parseFloat(mPitchDetails.getString("width")) : (float) mPitchDetails.getDouble("width");
            float pitchLength = mPitchDetails.getType("length") == ReadableType.String ? Float.parseFloat(mPitchDetails.getString("length")) : (float) mPitchDetails.getDouble("length");

            // The pitch axes are swapped and flipped: pitch y runs right to left across the canvas
            // width, and pitch x runs bottom to top along the height. For a 68 by 105 pitch on a
            // 300 by 300 canvas, a start at x 52.5 and y 17 maps to (225, 150).
            float newStartX = (float) ((1.0 - (startY / pitchWidth)) * canvasWidth);
            float newStartY = (float) ((1.0 - (startX / pitchLength)) * canvasHeight);
            float newEndX = (float) ((1.0 - (endY / pitchWidth)) * canvasWidth);
            float newEndY = (float) ((1.0 - (endX / pitchLength)) * canvasHeight);

            float arrowLength = (float) Math.hypot((newEndX - newStartX), (newEndY - newStartY));

            // A play with zero screen length, or with equal start and end timestamps, is skipped.
            // This also keeps transformForStartPoint from dividing by zero.
            if (arrowLength > 0 && startTimestamp != endTimestamp) {
                Path fullArrow = createFullArrow(arrowLength);

                // The arrow is built lying along the positive x axis with its tip near the origin.
                // This matrix both turns and places it, putting the head on the end point and the
                // tail on the start point.
                Matrix matrix = transformForStartPoint(newEndX, newStartX, newEndY, newStartY, arrowLength);
                fullArrow.transform(matrix);

                canvas.drawPath(fullArrow, p);
            }
        }
    }

    private void drawTopSpeedPath(Canvas canvas) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(4.5F);
        setPaintColorBySpeed(p, mTopSpeed);
        Path path = new Path();

        // A single point gives no direction for the head, so nothing is drawn unless there are at
        // least two points.
        if (mTopSpeedData.toArrayList().size() > 1) {
            boolean firstPointTriggered = true;
            float newX, newY, nextX = 0, nextY = 0, startX = 0, startY = 0;
            int i = 0;
            for (Object o : mTopSpeedData.toArrayList()) {
                ArrayList<Object> point = (ArrayList<Object>) o;

                float lat = ((Double) point.get(1)).floatValue();
                float lng = ((Double) point.get(0)).floatValue();

                // convertToCanvasPoint returns the y result first, so the indices are swapped
                // here. For a point [0.25, 0.8] on a 200 by 200 view, x is |1 - 0.8| * 200 = 40
                // and y is 0.25 * 200 = 50.
                float[] newPoints = convertToCanvasPoint(lat, lng);
                newX = newPoints[1];
                newY = newPoints[0];

                if (firstPointTriggered) {
                    // This is first point
                    path.moveTo(newX, newY);
                    startX = newX;
                    startY = newY;
                    firstPointTriggered = false;
                } else {
                    path.lineTo(newX, newY);
                }

                if (i == 1) {
                    nextX = newX;
                    nextY = newY;
                }
                i++;
            }

            canvas.drawPath(path, p);

            mTopSpeedHeadPath = new Path();
            float angle = getAngle(startX, startY, nextX, nextY);

            String head = createArrowHead(0, 0, 0);
            readPath(head, mTopSpeedHeadPath);
            // The head from createArrowHead(0, 0, 0) has its tip at (0, -12), so it points at 270
            // degrees. getAngle gives the direction from the second point back to the first, and
            // adding 90 turns the tip exactly onto that angle. The offset then moves the head onto
            // the first point.
            rotatePath(90 + angle, mTopSpeedHeadPath, 0, 0);
            mTopSpeedHeadPath.offset(startX, startY);

            canvas.drawPath(mTopSpeedHeadPath, p);
        }
    }

    /**
     * The head's apex starts at (2, 6) and points toward negative y, and the shaft runs from (2,
     * 18) to (2, length). The 270 degree rotation maps (x, y) to (y, -x), which lays the whole
     * arrow along the positive x axis.
     */
    private Path createFullArrow(float length) {
        String head = createArrowHead(-4, 6, 0, true);
        Path path = new Path();
        path = readPath(head, path);
        path.moveTo(2, 18);
        path.lineTo(2, length);

        rotatePath(270, path, 0, 0);

        return path;
    }

    /**
     * Returns the direction from the second point to the first in degrees, from 0 up to but not
     * including 360. For (0, 0) and (10, 0) the result is 180.
     */
    public float getAngle(float x1, float y1, float x2, float y2) {
        float angle = (float) Math.toDegrees(Math.atan2(y1 - y2, x1 - x2));
        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }

    private void rotatePath(float degrees, Path path, float cx, float cy) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees, cx, cy);
        path.transform(matrix);
    }

    private float[] convertToCanvasPoint(float y, float x) {
        int width = getWidth();
        float newY = Math.abs(1 - y);
        float newX = x * getHeight();

        return new float[]{newX, newY * width};
    }

    private String createArrowHead(float x, float y, float rotation) {
        return createArrowHead(x, y, rotation, false);
    }

    /**
     * Builds a closed chevron as a path string, with the apex at the move-to point, outer corners
     * 10 to each side and 8 below it, and a notch 2 below the apex. shiftToRight moves the apex 6
     * to the right; otherwise the apex is raised by 12. Tokens are separated by single spaces or
     * commas, so readPath never receives an empty token.
     */
    private String createArrowHead(float x, float y, float rotation, boolean shiftToRight) {
        float pathMoveToX = shiftToRight ? (x + 6) : x;
        float pathMoveToY = shiftToRight ? y : (y - 12);
        return "M " + pathMoveToX + "," + pathMoveToY + " " +
                "C " + (pathMoveToX - 12) + "," + (pathMoveToY + 8) + " " + (pathMoveToX - 12) + "," + (pathMoveToY + 8) + " " + (pathMoveToX - 10) + "," + (pathMoveToY + 8) + " " + "L " + pathMoveToX + "," + (pathMoveToY + 2) + " " + "L " + (pathMoveToX + 10) + "," + (pathMoveToY + 8) + " " + "C " + (pathMoveToX + 12) + "," + (pathMoveToY + 8) + " " + (pathMoveToX + 12) + "," + (pathMoveToY + 8) + " " + pathMoveToX + "," + pathMoveToY + " " + "z";
    }

    /**
     * Combines a rotation, whose x axis follows the unit vector from the end point to the start
     * point, with a translation to the end point. arrowLength must not be zero.
     */
    private Matrix transformForStartPoint(float newEndX, float newStartX, float newEndY, float newStartY, float arrowLength) {
        float aCos = (newStartX - newEndX) / arrowLength;
        float aSin = (newStartY - newEndY) / arrowLength;

        Matrix matrix = new Matrix();
        matrix.setValues(new float[]{
                aCos, -aSin, newEndX,
                aSin, aCos, newEndY,
                0, 0, 1
        });

        return matrix;
    }

    /**
     * Below 6 is green, from 6 up to but not including 7 is yellow, and 7 or more is orange-red;
     * for example, 6.5 gives yellow.
     */
    private void setPaintColorBySpeed(Paint p, double speed) {
        if (speed < 6) {
            // Green
            p.setARGB(255, 0, 255, 0);
        } else if (speed < 7) {
            // Yellow
            p.setARGB(255, 255, 255, 0);
        } else {
            // Red
            p.setARGB(255, 255, 84, 22);
        }
    }

    /**
     * Accepts only the M, L, C and z commands with absolute coordinates. It adds them to the given
     * path and returns that same object. A command that is short of numbers runs past the end of
     * the array and is rethrown as a RuntimeException, and so is any unknown token.
     */
    private Path readPath(String pathDef, Path path) {
        try {
            String[] commands = pathDef.split("[ ,]");

            for (int i = 0; i < commands.length; /**/) {
                String c = commands[i++];
                if (c.equals("M")) {
                    path.moveTo(Float.valueOf(commands[i++]), Float.valueOf(commands[i++]));
                } else if (c.equals("L")) {
                    path.lineTo(Float.valueOf(commands[i++]), Float.valueOf(commands[i++]));
                } else if (c.equals("C")) {
                    path.cubicTo(Float.valueOf(commands[i++]), Float.valueOf(commands[i++]),
                            Float.valueOf(commands[i++]), Float.valueOf(commands[i++]),
                            Float.valueOf(commands[i++]), Float.valueOf(commands[i++]));
                } else if (c.equals("z")) {
                    path.close();
                } else {
                    throw new RuntimeException("unknown command [" + c + "]");
                }
            }
        } catch (IndexOutOfBoundsException e) {
            throw new RuntimeException("bad data ", e);
        }

        return path;
    }
}
