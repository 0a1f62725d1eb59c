/*
 * Exercises the pitch positioner view through ReactHost. createPositioner builds a 1080 by 1920
 * view with pitch details and labels, loads a three-point route from a temporary JSON file and
 * lets the UI settle. The tests then read the pitch back through getPitchDetails and read the
 * map's polylines by reflection. They also send touches to the map fragment's touch view to drag
 * the pitch corner and tap the arrow. createPositioner sets the host and tag fields that the
 * helpers use, so every test calls it first.
 */
package com.cytatra.playr.pitch_positioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cytatra.playr.R;
import com.cytatra.playr.host.HostPromise;
import com.cytatra.playr.host.ReactHost;
import com.cytatra.playr.pitch_positioner.map_interceptor.InterceptSupportMapFragment;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PitchPositionerTest {

    private ReactHost host;
    private int tag;

    private int createPositioner(boolean showArrow) throws Exception {
        host = new ReactHost();
        // Latitude goes in as the string "53.35" and longitude as a number, pitchId as a string
        // and isDirectionPlayUp as 1; the first test reads them back as doubles and a boolean.
        tag = host.createView("PitchPositionerAndroid", 1080, 1920, JavaOnlyMap.of(
                "pitchDetails", JavaOnlyMap.of("pitchId", "12", "pitchName", "Home", "pitchTypeId", 1,
                        "latitude", "53.35", "longitude", -6.26, "rotation", Math.PI / 2,
                        "length", 105.0, "width", 68.0, "isDirectionPlayUp", 1),
                "sessionSplitName", "First half", "arrowDescriptionTitle", "Attacking", "showDirectionArrow", showArrow));
        File positional = File.createTempFile("positional", ".json");
        // Points are east and north offsets in metres from the centre, as the longitude and
        // latitude checks in drawsTheRouteAndClearsIt show.
        Files.write(positional.toPath(), ("{\"centre\":{\"latitude\":53.35,\"longitude\":-6.26},"
                + "\"positional\":[[0,0],[100,0],[100,50]]}").getBytes());
        assertEquals(true, host.promise("PitchPositionerAndroid", "setPositionalData", tag, positional.getPath()).await().value());
        // Gives the map setup and route drawing time to finish before the tests inspect them.
        ReactHost.idle(200);
        return tag;
    }

    private ReadableMap details() throws Exception {
        return (ReadableMap) host.promise("PitchPositionerAndroid", "getPitchDetails", tag).await().value();
    }

    @Test
    public void setsUpTheMapAndReadsThePitchBack() throws Exception {
        createPositioner(true);
        ReadableMap details = details();
        assertEquals(53.35, details.getDouble("latitude"), 1e-6);
        assertEquals(-6.26, details.getDouble("longitude"), 1e-6);
        assertEquals(Math.PI / 2, details.getDouble("rotation"), 0.01);
        // Width and length get a one-unit tolerance; only the angle and coordinates are compared
        // tightly.
        assertEquals(68.0, details.getDouble("width"), 1.0);
        assertEquals(105.0, details.getDouble("length"), 1.0);
        assertTrue(details.getBoolean("isDirectionPlayUp"));
    }

    private InterceptSupportMapFragment mapFragment() {
        return (InterceptSupportMapFragment) host.activity.getFragmentManager().findFragmentById(R.id.pitchPositionerMap);
    }

    @SuppressWarnings("unchecked")
    private List<Polyline> routes() throws Exception {
        // One-element array so the map callback lambda can hand the map out.
        GoogleMap[] map = new GoogleMap[1];
        mapFragment().getMapAsync(m -> map[0] = m);
        ReactHost.idle(50);
        // Reads the private mPolylines list of the map to count the drawn routes and their points.
        Field polylines = GoogleMap.class.getDeclaredField("mPolylines");
        polylines.setAccessible(true);
        return (List<Polyline>) polylines.get(map[0]);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One event per call with down time equal to event time and no meta state, sent straight
        // to the fragment's touch view rather than through the activity.
        mapFragment().mTouchView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void drawsTheRouteAndClearsIt() throws Exception {
        createPositioner(true);
        assertEquals(1, routes().size());
        List<LatLng> route = routes().get(0).getPoints();
        assertEquals(3, route.size());
        assertEquals(53.35, route.get(1).latitude, 1e-5);
        // With R = 6378137 and cos(53.35°) ≈ 0.5969, 100 m east is about 2.627e-5 rad, or
        // 0.001505°, so the expected longitude is about -6.2585.
        assertEquals(-6.26 + 100 / (6378137 * Math.cos(Math.toRadians(53.35))) * 180 / Math.PI, route.get(1).longitude, 1e-5);
        // 50 m north is 50 / 6378137 ≈ 7.84e-6 rad, about 0.00045°, giving about 53.35045.
        assertEquals(53.35 + 50 / 6378137.0 * 180 / Math.PI, route.get(2).latitude, 1e-5);

        // A missing file still resolves true, and the route already drawn stays, still one
        // polyline.
        assertEquals(true, host.promise("PitchPositionerAndroid", "setPositionalData", tag, "/no/such/file.json").await().value());
        assertEquals(1, routes().size());

        // New data replaces the drawn route.
        File positional = File.createTempFile("positional", ".json");
        // Two points this time, so the replacement shows up as a two-point polyline.
        Files.write(positional.toPath(), "{\"centre\":{\"latitude\":53.35,\"longitude\":-6.26},\"positional\":[[0,0],[0,20]]}".getBytes());
        host.promise("PitchPositionerAndroid", "setPositionalData", tag, positional.getPath()).await();
        ReactHost.idle(50);
        assertEquals(1, routes().size());
        assertEquals(2, routes().get(0).getPoints().size());

        // clearPositionalData is a plain call; the idle lets the removal reach the map before it
        // is counted.
        host.call("PitchPositionerAndroid", "clearPositionalData", tag);
        ReactHost.idle(50);
        assertEquals(0, routes().size());

        // A new pitch, without a pitch type, sets the map up again without the cleared route; a
        // removed pitch leaves it in place.
        host.updateView(tag, JavaOnlyMap.of("pitchDetails", JavaOnlyMap.of("pitchId", 12, "pitchName", "Away",
                "latitude", 53.4, "longitude", -6.3, "rotation", 0.0, "length", 100.0, "width", 64.0)));
        host.updateView(tag, JavaOnlyMap.of("pitchDetails", null));
        // 53.4 shows the second update kept the first update's pitch, not the original 53.35.
        assertEquals(53.4, details().getDouble("latitude"), 1e-6);
        assertEquals(0, routes().size());
    }

    @Test
    public void dragsACornerWithinLimitsTapsTheArrowAndResets() throws Exception {
        createPositioner(true);
        ReadableMap before = details();
        // Sizes and positions are taken before dragging, to compute the expected growth and the
        // reset target.
        View pitch = host.view(tag).findViewById(R.id.pitchView);
        int width = pitch.getWidth();
        int height = pitch.getHeight();
        float right = pitch.getX() + width;
        float bottom = pitch.getY() + height;

        // Dragging the bottom-right corner by +50, +100 should grow the pitch by exactly that
        // much, and the reported pitch scales in proportion; e.g. a 500 px wide pitch of 68 m
        // becomes 550 px and 74.8 m.
        touch(MotionEvent.ACTION_DOWN, right, bottom);
        touch(MotionEvent.ACTION_MOVE, right + 50, bottom + 100);
        touch(MotionEvent.ACTION_UP, right + 50, bottom + 100);
        ReactHost.idle(50);
        assertEquals(width + 50, pitch.getWidth());
        assertEquals(height + 100, pitch.getHeight());
        ReadableMap resized = details();
        assertEquals(before.getDouble("width") * (width + 50) / width, resized.getDouble("width"), 0.5);
        assertEquals(before.getDouble("length") * (height + 100) / height, resized.getDouble("length"), 0.5);

        // Taken again after the first drag, because the corner has moved.
        float x = pitch.getX() + pitch.getWidth();
        float y = pitch.getY() + pitch.getHeight();
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A 5000 px drag is pulled back to the limits, 70% of the view width and 60% of its
        // height: 756 and 1152 px.
        touch(MotionEvent.ACTION_MOVE, x + 5000, y + 5000);
        touch(MotionEvent.ACTION_UP, x + 5000, y + 5000);
        ReactHost.idle(50);
        assertEquals((int) (1080 * .7), pitch.getWidth());
        assertEquals((int) (1920 * .6), pitch.getHeight());

        float centreX = pitch.getX() + pitch.getWidth() / 2f;
        float centreY = pitch.getY() + pitch.getHeight() / 2f;
        // A tap at the pitch centre flips the play direction: isDirectionPlayUp becomes false and
        // the arrow turns to 180 degrees.
        touch(MotionEvent.ACTION_DOWN, centreX, centreY);
        touch(MotionEvent.ACTION_UP, centreX, centreY);
        assertFalse(details().getBoolean("isDirectionPlayUp"));
        assertEquals(180f, host.view(tag).findViewById(R.id.directionArrowView).getRotation(), 0f);

        // reset restores the original pixel width and the 68-unit pitch width after both drags.
        host.call("PitchPositionerAndroid", "reset", tag);
        ReactHost.idle(50);
        assertEquals(width, pitch.getWidth());
        assertEquals(68.0, details().getDouble("width"), 1.0);
    }

    @Test
    public void showsItsLabelsOrHidesTheArrow() throws Exception {
        createPositioner(true);
        View view = host.view(tag);
        // Labels come straight from the sessionSplitName and arrowDescriptionTitle props.
        assertEquals("First half", ((TextView) view.findViewById(R.id.sessionSplitNameTextView)).getText().toString());
        assertEquals("Attacking", ((TextView) view.findViewById(R.id.directionArrowDescriptionTextView)).getText().toString());

        // Hiding the arrow hides the session split label as well.
        host.updateView(tag, JavaOnlyMap.of("showDirectionArrow", false));
        assertEquals(View.GONE, view.findViewById(R.id.directionArrowView).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.sessionSplitNameTextView).getVisibility());

        // Each view gets its own props, also after another one was created.
        View other = host.view(host.createView("PitchPositionerAndroid", 1080, 1920, new JavaOnlyMap()));
        host.updateView(tag, JavaOnlyMap.of("sessionSplitName", "Second half"));
        assertEquals("Second half", ((TextView) view.findViewById(R.id.sessionSplitNameTextView)).getText().toString());
        assertEquals("", ((TextView) other.findViewById(R.id.sessionSplitNameTextView)).getText().toString());
    }
}
