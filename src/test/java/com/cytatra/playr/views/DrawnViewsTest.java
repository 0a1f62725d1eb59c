/*
 * Creates the library's drawn views through the test host from prop maps, draws each one into a
 * bitmap-backed canvas, and reads Robolectric's record of arcs, circles and paths to check
 * geometry and colours. Animated views are idled past their animation before they are drawn. The
 * arrow canvas test also checks that an update reaches the view named by its tag and that clearing
 * the props keeps what was drawn.
 */
package com.cytatra.playr.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cytatra.playr.host.ReactHost;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DrawnViewsTest {

    /**
     * The canvas is backed by a bitmap of the view's laid-out size, and its shadow records each
     * draw call, so the tests compare positions and paints rather than pixels.
     */
    private static ShadowCanvas draw(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    @Test
    public void arcMeterDrawsItsArcAndTheClampedPercentage() throws Exception {
        ReactHost host = new ReactHost();
        // The host is asked for a 400 by 300 view, but the assertions expect the meter to end up
        // square at 300 by 300, the smaller of the two sides.
        View meter = host.view(host.createView("PlayrArcMeter", 400, 300, JavaOnlyMap.of(
                "startAngle", 180.0, "sweepAngle", 180.0, "percentage", 150.0, "lineWidth", 20.0,
                "colors", JavaOnlyArray.of((double) Color.RED, (double) Color.BLUE),
                "locations", JavaOnlyArray.of(0.0, 1.0), "useLargePoint", true)));
        assertEquals(300, meter.getWidth());
        assertEquals(300, meter.getHeight());
        ReactHost.idle(1200);

        ShadowCanvas canvas = draw(meter);
        ShadowCanvas.ArcPaintHistoryEvent arc = canvas.getDrawnArc(0);
        assertEquals(180f, arc.startAngle, 0f);
        assertEquals(180f, arc.sweepAngle, 0f);
        // Inset by the large dot's radius, so the dot stays inside the view.
        assertEquals(30f, arc.oval.left, 0f);
        // 100% of a sweep from 180 degrees ends at 360: the right end of the arc.
        ShadowCanvas.CirclePaintHistoryEvent dot = canvas.getDrawnCircle(0);
        // The oval is inset 30 from each side of a 300 view, which gives centre (150, 150) and
        // radius 120. The arc ends at 360 degrees, so the dot sits at x = 150 + 120 = 270, y =
        // 150. The percentage of 150 would go past that end, so the dot being there shows it was
        // clamped to 100.
        assertEquals(270f, dot.centerX, 0.5f);
        assertEquals(150f, dot.centerY, 0.5f);
        assertEquals(30f, dot.radius, 0.01f);
        // The animation read the percentage shown to start from (Robolectric runs it to its end
        // at once).
        assertTrue(ShadowLog.getLogsForTag("PropertyValuesHolder").isEmpty());
    }

    @Test
    public void arcGlowDrawsItsRingsAfterItsDelay() throws Exception {
        ReactHost host = new ReactHost();
        View glow = host.view(host.createView("PlayrArcGlow", 200, 200, JavaOnlyMap.of(
                "activeColor", (double) Color.GREEN, "inactiveColor", (double) Color.DKGRAY,
                "lineWidth", 10.0, "percentage", 25.0, "blur", 6.0)));
        // The 1500 ms idle carries the clock past the glow's delay, after which the rings are
        // drawn.
        ReactHost.idle(1500);

        ShadowCanvas canvas = draw(glow);
        // The background ring is a full 360-degree circle in the inactive colour, drawn first so
        // that the active arc lies over it.
        assertEquals(360f, canvas.getDrawnArc(0).sweepAngle, 0f);
        assertEquals(Color.DKGRAY, canvas.getDrawnArc(0).paint.getColor());
        assertEquals(9f, canvas.getDrawnArc(0).oval.left, 0f);
        // The active arc starts at the top, because Canvas angles run clockwise from the 3 o'clock
        // position. It sweeps 25% of 360 = 90 degrees.
        assertEquals(-90f, canvas.getDrawnArc(1).startAngle, 0f);
        assertEquals(90f, canvas.getDrawnArc(1).sweepAngle, 0.01f);
        assertEquals(Color.GREEN, canvas.getDrawnArc(1).paint.getColor());
        // Android's animators log under this tag when they cannot find the getter or setter of the
        // property they animate, so an empty log means the animation found it.
        assertTrue(ShadowLog.getLogsForTag("PropertyValuesHolder").isEmpty());
    }

    @Test
    public void glowAndNativeViewsAreCreated() throws Exception {
        ReactHost host = new ReactHost();
        // A glow view wraps its content: its first child is an ImageView.
        View glow = host.view(host.createView("PlayrGlow", 100, 100, new JavaOnlyMap()));
        assertTrue(((ViewGroup) glow).getChildAt(0) instanceof ImageView);
        // The plain native view takes the 50 by 50 size given to createView, and it accepts
        // exampleProp without failing.
        View plain = host.view(host.createView("PlayrNative", 50, 50, JavaOnlyMap.of("exampleProp", "x")));
        assertEquals(50, plain.getWidth());
    }

    @Test
    public void arrowCanvasDrawsTopSpeedAndPowerPlaysInTheirSpeedColours() throws Exception {
        ReactHost host = new ReactHost();
        int tag = host.createView("PlayrArrowCanvas", 300, 300, new JavaOnlyMap());
        View canvasView = host.view(tag);
        host.createView("PlayrArrowCanvas", 300, 300, new JavaOnlyMap());
        // Cleared so that wasInvalidated below reflects only the redraw caused by the update.
        shadowOf(canvasView).clearWasInvalidated();
        // The data goes to its own view, also after another one was created, and shows at once.
        // The bridge's arrays turn nested arrays and maps into Java lists and maps.
        host.updateView(tag, JavaOnlyMap.of(
                "topSpeedData", JavaOnlyMap.of("topSpeed", 6.5, "topSpeedBuildUpData", JavaOnlyArray.from(Arrays.asList(
                        new ArrayList<>(Arrays.asList(0.1, 0.2)), new ArrayList<>(Arrays.asList(0.3, 0.4)),
                        new ArrayList<>(Arrays.asList(0.5, 0.6))))),
                "powerPlaysData", JavaOnlyMap.of("pitch", JavaOnlyMap.of("width", "68", "length", 105.0),
                        "powerPlaysData", JavaOnlyArray.from(Arrays.asList(
                                powerPlay(8.0, 10.0, 10.0, 1.0, 50.0, 30.0, 4.0),
                                powerPlay(3.0, 10.0, 10.0, 1.0, 10.0, 10.0, 1.0))))));
        assertTrue(shadowOf(canvasView).wasInvalidated());
        // A cleared prop keeps what is drawn.
        host.updateView(tag, JavaOnlyMap.of("topSpeedData", null, "powerPlaysData", null));

        // Drawn after both props were cleared, so the three recorded paths come from the data of
        // the first update.
        ShadowCanvas canvas = draw(canvasView);
        // The top speed path and its head, then one arrow: the zero-length power play is skipped.
        assertEquals(3, canvas.getPathPaintHistoryCount());
        // Both top speed paints are yellow, while the one power play that is drawn, with speed 8,
        // gets the orange paint.
        assertEquals(Color.rgb(255, 255, 0), canvas.getDrawnPathPaint(0).getColor());
        assertEquals(Color.rgb(255, 255, 0), canvas.getDrawnPathPaint(1).getColor());
        assertEquals(Color.rgb(255, 84, 22), canvas.getDrawnPathPaint(2).getColor());
    }

    /**
     * Builds one power play as nested HashMaps: a speed plus start and end points, each with x, y
     * and a timestamp. Equal start and end points give a zero-length play.
     */
    private static HashMap<String, Object> powerPlay(double speed, double startX, double startY, double startTime,
                                                     double endX, double endY, double endTime) {
        HashMap<String, Object> start = new HashMap<>();
        start.put("x", startX);
        start.put("y", startY);
        start.put("timestamp", startTime);
        HashMap<String, Object> end = new HashMap<>();
        end.put("x", endX);
        end.put("y", endY);
        end.put("timestamp", endTime);
        HashMap<String, Object> play = new HashMap<>();
        play.put("speed", speed);
        play.put("start", start);
        play.put("end", end);
        return play;
    }
}
