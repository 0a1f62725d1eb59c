/*
 * Lets a user line up a resizable rectangle over a satellite map of a pitch and reports the fitted
 * position back. Pitch info, positional data, map readiness and two post-layout callbacks each
 * store their part and call setupMapView, which does nothing until all five are present; it then
 * sizes the rectangle, moves the camera, draws the route and keeps the starting state that reset
 * restores. Touches on the map reach handleTouchEvent, where dragging a corner resizes the
 * rectangle and tapping its centre flips the direction arrow. getPitchDetails turns the camera and
 * rectangle back into coordinates, metres and radians.
 */
package com.cytatra.playr.pitch_positioner;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytatra.playr.R;
import com.cytatra.playr.pitch_positioner.map_interceptor.InterceptSupportMapFragment;
import com.cytatra.playr.pitch_positioner.models.PitchInfo;
import com.cytatra.playr.pitch_positioner.models.PositionalData;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PitchPositioner extends RelativeLayout implements OnMapReadyCallback {

  /**
   * Rectangle size limits in pixels, set in setupMapView to 20% and 10% (minimum) and 70% and 60%
   * (maximum) of this view's width and height; corner drags are clamped to them.
   */
  private double mMinWidth;
  private double mMinHeight;

  private double mMaxWidth;

  private double mMaxHeight;

  /**
   * Zoom bounds from updateMapZoomConstraint, applied as the map's minimum and maximum zoom
   * preferences.
   */
  private double mMinZoom;

  private double mMaxZoom;

  private float mZoomLevel = 0;


  private boolean mShowDirectionPlayArrow = true;

  /**
   * Starts from the pitch info, flips on arrow taps and is reported as isDirectionPlayUp.
   */
  private boolean mIsDirectionArrowUp = true;

  private View view;

  /**
   * Last touch point during a corner drag; each move's delta is measured from it.
   */
  private Point mPreviousLocation;

  private View mDirectionArrowView;

  /**
   * Null before the first touch and NONE when no corner is held; in both cases touches don't
   * resize.
   */
  private PitchAnchor mSelectedPitchAnchor;

  private PitchInfo mPitchInfo = null;
  private PositionalData mPositionalData = null;

  /**
   * Rectangle size and camera from the last full setupMapView, restored by reset.
   */
  private RelativeLayout.LayoutParams mInitialPitchParams;

  private CameraPosition mInitialCameraPosition;

  private TextView mSessionSplitNameTextView;

  private String mSessionSplitName;

  private TextView mDirectionArrowDescriptionTextView;

  private String mArrowDescriptionTitle;

  private View mPitchView;

  private int mPitchViewHeight;

  /**
   * Y of this view after its first layout; refreshLayout puts the view back there after forcing
   * layout.
   */
  private float mInitialViewYPosition = 0;

  private GoogleMap mMap;

  private List<LatLng> mPolyLines;

  private Polyline mRoute;

  /**
   * setupMapView runs only when these three flags, the pitch info and the positional data are all
   * set.
   */
  boolean mIsMapReady = false;

  boolean mIsPitchDimensionsReady = false;

  boolean isViewReady = false;

  /**
   * Inflates the layout, finds the map fragment and child views, then waits on three asynchronous
   * events: map ready, container laid out and pitch view laid out. Each one calls setupMapView, so
   * the order they finish in doesn't matter.
   */
  public PitchPositioner(Context context) {
    super(context);
    if (initialiseView(context)) {
      InterceptSupportMapFragment mapFragment = (InterceptSupportMapFragment) getActivity(getContext())
        .getFragmentManager()
        .findFragmentById(R.id.pitchPositionerMap);
      mPitchView = this.findViewById(R.id.pitchView);
      mDirectionArrowView = this.findViewById(R.id.directionArrowView);
      mDirectionArrowDescriptionTextView = this.findViewById(R.id.directionArrowDescriptionTextView);
      mSessionSplitNameTextView = this.findViewById(R.id.sessionSplitNameTextView);
      mapFragment.getMapAsync(this);


      // Touches on the map also go to handleTouchEvent, which is how corner drags and arrow taps
      // are seen.
      mapFragment.setNonConsumingTouchListener(this::handleTouchEvent);

      // Posted so getY is read after the first layout pass.
      this.findViewById(R.id.pitchPositionerContainer).post(() -> {
        isViewReady = true;
        mInitialViewYPosition = getY();
        setupMapView();
      });

      mPitchView.post(() -> {
        // The pitch view's laid-out height is the starting rectangle height, later capped at
        // mMaxHeight.
        mPitchViewHeight = mPitchView.getHeight();
        mIsPitchDimensionsReady = true;
        setupMapView();
      });

    } else {
      System.out.println("Pitch Positioner - couldn't initialise view context");
    }
  }

  /**
   * Every new pitch info reruns setup, which resets camera and rectangle to match it.
   */
  public void setPitchInfo(PitchInfo pitchInfo) {
    mPitchInfo = pitchInfo;
    setupMapView();
  }

  /**
   * Stored as well as shown, because setupMapView sets the text again from this value.
   */
  public void setSessionSplitName(String sessionSplitName) {
    mSessionSplitName = sessionSplitName;
    if (mSessionSplitNameTextView != null) {
      mSessionSplitNameTextView.setText(sessionSplitName);
    }
  }

  public void setArrowDescriptionTitle(String arrowDescriptionTitle) {
    mArrowDescriptionTitle = arrowDescriptionTitle;
    if (mDirectionArrowDescriptionTextView != null) {
      mDirectionArrowDescriptionTextView.setText(arrowDescriptionTitle);
    }
  }

  /**
   * Turning the arrow off hides the arrow, its description and the session name together.
   */
  public void setShowDirectionArrow(boolean showDirectionArrow) {
    mShowDirectionPlayArrow = showDirectionArrow;
    if (!showDirectionArrow) {
      hideDirectionOfPlayArrow();
    }
  }

  public enum PitchAnchor {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
    NONE
  }

  /**
   * Removes the map fragment and inflated layout and drops references to views, map and data;
   * afterwards setters find null text views and skip them, and setupMapView returns early.
   */
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    removeMapView();

    if (view != null) {
      ViewGroup parent = (ViewGroup) view.getParent();
      if (parent != null) {
        parent.removeView(view);
        view = null;
      }
    }

    if (mPolyLines != null) {
      mPolyLines.clear();
    }

    mPolyLines = null;
    mPreviousLocation = null;
    mSelectedPitchAnchor = null;
    mPitchInfo = null;
    mPositionalData = null;
    mPitchView = null;
    mMap = null;
    mInitialCameraPosition = null;
    mInitialPitchParams = null;

    mSessionSplitNameTextView = null;
    mDirectionArrowDescriptionTextView = null;

    mDirectionArrowView = null;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * Makes rectangle and camera agree: the rectangle's height is the pitch view's height capped at
   * mMaxHeight, its width follows the pitch's width-to-length ratio, and the zoom is chosen so the
   * pitch's real width fills the rectangle's width.
   */
  private void setupMapView() {
    if (!mIsPitchDimensionsReady || !mIsMapReady || mPitchInfo == null
      || mPositionalData == null || !isViewReady) return;

    DisplayMetrics metrics = new DisplayMetrics();
    getActivity(getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
    float density = metrics.density;

    mMinWidth = getWidth() * .2;
    mMinHeight = getHeight() * .1;

    mMaxWidth = getWidth() * .7;
    mMaxHeight = getHeight() * .6;


    double height = Math.min(mPitchViewHeight, mMaxHeight);
    double pitchAspectRatio = mPitchInfo.width / mPitchInfo.length;
    // width is in density-independent units and is scaled by density only for the layout params,
    // while height stays in pixels. Example: height 600 px, density 2, pitch 60 m by 100 m gives
    // 180 dp, laid out as 360 px.
    double width = height / density * pitchAspectRatio;


    double rotationDeg = mPitchInfo.rotation;
    // Rotation arrives in radians; the bearing is 270 minus its degrees, so π/2 rad gives 270 − 90
    // = 180.
    float initialRotation = (float) (270 - (rotationDeg * (180 / Math.PI)));

    // Metres per dp across the rectangle, e.g. 60 m over 180 dp is 0.333, which getZoomLevel turns
    // into a zoom.
    double initialMetersPerPixel = mPitchInfo.width / width;
    double initialLat = mPitchInfo.latitude;
    double initialLon = mPitchInfo.longitude;
    mZoomLevel = getZoomLevel(initialMetersPerPixel, initialLat, initialLon);

    LayoutParams layout = new RelativeLayout.LayoutParams((int) (width * density), (int) height);
    layout.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
    mPitchView.setLayoutParams(layout);

    CameraPosition cameraPosition = new CameraPosition.Builder()
      .target(new LatLng(mPitchInfo.latitude, mPitchInfo.longitude))      // Sets the center of the map
      .zoom(mZoomLevel)                   // Sets the zoom
      .bearing(initialRotation)                // Sets the orientation of the camera
      .build();

    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    drawRoute();

    // Zoom limits depend only on this view's size and the pitch latitude, and then bound the
    // user's zoom gestures.
    updateMapZoomConstraint();
    mMap.setMinZoomPreference((float) mMinZoom);
    mMap.setMaxZoomPreference((float) mMaxZoom);


    if (mShowDirectionPlayArrow) {
      mIsDirectionArrowUp = mPitchInfo.isDirectionPlayUp;
      // A default description is shown when no title was given.
      mDirectionArrowDescriptionTextView.setText(mArrowDescriptionTitle != null ? mArrowDescriptionTitle : "Tap arrow to change direction");
      mSessionSplitNameTextView.setText(mSessionSplitName);

      rotateArrow(mIsDirectionArrowUp);
    } else {
      hideDirectionOfPlayArrow();
    }

    refreshLayout();

    // Saved only once a full setup has run, so reset does nothing before that.
    mInitialPitchParams = layout;
    mInitialCameraPosition = cameraPosition;

  }

  private void hideDirectionOfPlayArrow() {
    if (mDirectionArrowDescriptionTextView != null && mSessionSplitNameTextView != null && mDirectionArrowView != null) {
      mDirectionArrowDescriptionTextView.setVisibility(View.GONE);
      mSessionSplitNameTextView.setVisibility(View.GONE);
      mDirectionArrowView.setVisibility(View.GONE);
    }
  }

  /**
   * Restores the saved camera and rectangle directly, without redoing setup or redrawing the
   * route.
   */
  public void reset() {
    if (mInitialPitchParams != null && mInitialCameraPosition != null) {
      mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mInitialCameraPosition));
      mPitchView.setLayoutParams(mInitialPitchParams);
      refreshLayout();
    }
  }

  public void clearPositionalData() {
    if (mPolyLines != null && mPolyLines.size() > 0) {
      mPolyLines.clear();
    }
    // The map keeps its own copy of the route's points, so the drawn route is removed too.
    if (mRoute != null) {
      mRoute.remove();
      mRoute = null;
    }
    // The centre stays, so a later setup still runs, but it draws no route.
    if (mPositionalData != null) {
      mPositionalData.positional = new float[0][];
    }
  }

  /**
   * The new size stays centred in this layout, so dragging any corner grows or shrinks the
   * rectangle around its centre.
   */
  private void updatePitchSize(int width, int height) {
    RelativeLayout.LayoutParams newLayout = new RelativeLayout.LayoutParams(width, height);
    newLayout.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

    mPitchView.setLayoutParams(newLayout);
    refreshLayout();
  }

  /**
   * Forces measure and layout at once at the current measured size, so the new rectangle size
   * shows and its position can be read immediately.
   */
  private void refreshLayout() {
    measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    layout((int) getX(), 0, getMeasuredWidth(), getMeasuredHeight());
    setY(mInitialViewYPosition);

    if (mPitchView != null && mDirectionArrowDescriptionTextView != null && mShowDirectionPlayArrow) {
      // The description is placed 20 px below the rectangle's bottom edge.
      float y = mPitchView.getY() + mPitchView.getHeight();
      y = y + 20;
      mDirectionArrowDescriptionTextView.setY(y);
    }
  }

  protected void drawRoute() {
    if (mPositionalData != null) {
      // The list is rebuilt on every call from the current positional data, and the route drawn
      // by an earlier call is replaced.
      mPolyLines = new LinkedList<LatLng>();
      if (mRoute != null) {
        mRoute.remove();
        mRoute = null;
      }

      LatLng centre = mPositionalData.centre;
      float latOrigin = (float) centre.latitude;
      float lngOrigin = (float) centre.longitude;

      // Convert metre offsets from the centre into latitude/longitude
      for (float[] pt : mPositionalData.positional) {

        double r_earth = 6378137;

        // Each point is a metre offset from the centre, pt[0] east and pt[1] north, turned into
        // degrees by dividing by the equatorial radius, with longitude also divided by
        // cos(latitude). Example: 100 m north adds about 0.000898° of latitude.
        float new_latitude = (float) (latOrigin + (pt[1] / r_earth) * (180 / Math.PI));
        float new_longitude = (float) (lngOrigin + (pt[0] / r_earth) * (180 / Math.PI) / Math.cos(latOrigin * Math.PI / 180));

        mPolyLines.add(new LatLng(new_latitude, new_longitude));
      }
      // Empty data, as after clearPositionalData, adds no polyline.
      if (mPolyLines.size() > 0) {
        mRoute = mMap.addPolyline(new PolylineOptions().addAll(mPolyLines).width(2).color(Color.BLUE));
      }
    } else {
      System.out.println("Pitch Positioner - positionalData null - cannot drawRoute");
    }
  }

  /**
   * Expects {centre: {latitude, longitude}, positional: [[x, y], ...]}. Any missing key,
   * non-number or other failure throws, is caught and logged, and leaves the earlier data in
   * place.
   */
  public void setPositionalData(JSONObject positionalData) {
    try {

      JSONObject centreJson = positionalData.getJSONObject("centre");
      JSONArray positionalJson = positionalData.getJSONArray("positional");

      float[][] array = new float[positionalJson.length()][];
      for (int i = 0; i < positionalJson.length(); i++) {
        JSONArray row = positionalJson.getJSONArray(i);
        float[] numbers = new float[row.length()];
        for (int j = 0; j < row.length(); j++) {
          numbers[j] = (float) row.getDouble(j);
        }
        array[i] = numbers;
      }

      double latitude = centreJson.getDouble("latitude");
      double longitude = centreJson.getDouble("longitude");
      LatLng centre = new LatLng(latitude, longitude);


      mPositionalData = new PositionalData(centre, array);

      setupMapView();
    } catch (Exception e) {
      System.out.println("Pitch Positioner - failed to setPositionalData");
      e.printStackTrace();
    }
  }

  /**
   * Satellite imagery with rotate and zoom gestures but no tilt, compass or buttons; zoom gestures
   * are switched off during arrow taps in handleTouchEvent.
   */
  @Override
  public void onMapReady(GoogleMap googleMap) {
    mMap = googleMap;
    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    mMap.getUiSettings().setRotateGesturesEnabled(true);

    mMap.getUiSettings().setZoomGesturesEnabled(true);
    mMap.getUiSettings().setCompassEnabled(false);
    mMap.getUiSettings().setMyLocationButtonEnabled(false);
    mMap.getUiSettings().setZoomControlsEnabled(false);
    mMap.getUiSettings().setTiltGesturesEnabled(false);

    mIsMapReady = true;
    setupMapView();
  }

  /**
   * Reads back the fitted pitch: the centre from the camera target, width and length from the
   * rectangle's edges projected onto the map, and rotation from the bearing. Returns null if
   * anything throws, for example before the map is ready.
   */
  public WritableMap getPitchDetails() {
    try {
      double widthMeters = getPitchWidth();
      double lengthMeters = getPitchHeight();
      // Inverts the bearing formula of setupMapView and yields a value in [−π, π). Example:
      // bearing 180 gives (90 − 180)° = −π/2, modulus 3π/2, minus π is π/2, the rotation that
      // produced bearing 180.
      double rotationRadians = modulus((90 - mMap.getCameraPosition().bearing) * (Math.PI / 180), (Math.PI * 2)) - Math.PI;
      double latitude = mMap.getCameraPosition().target.latitude;
      double longitude = mMap.getCameraPosition().target.longitude;

      WritableMap pitchDetails = Arguments.createMap();
      pitchDetails.putDouble("latitude", latitude);
      pitchDetails.putDouble("longitude", longitude);
      pitchDetails.putDouble("rotation", rotationRadians);
      pitchDetails.putDouble("length", lengthMeters);
      pitchDetails.putDouble("width", widthMeters);
      pitchDetails.putBoolean("isDirectionPlayUp", mIsDirectionArrowUp);

      return pitchDetails;
    } catch (Exception e) {
      System.out.println("Pitch Positioner - error in getPitchDetails:");
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Projects the rectangle's top-left and top-right corners to map coordinates and measures the
   * ground distance between them in metres.
   */
  private double getPitchWidth() {
    float pitchX = mPitchView.getX();
    float pitchY = mPitchView.getY();

    LatLng left = mMap.getProjection().fromScreenLocation(new Point((int) pitchX, (int) pitchY));

    LatLng right = mMap.getProjection().fromScreenLocation(new Point((int) (pitchX + mPitchView.getWidth()), (int) pitchY));

    return getDistanceBetweenPoints(left, right);
  }

  /**
   * Like getPitchWidth, but along the left edge from top-left to bottom-left.
   */
  private double getPitchHeight() {
    float pitchX = mPitchView.getX();
    float pitchY = mPitchView.getY();


    LatLng top = mMap.getProjection().fromScreenLocation(new Point(((int) pitchX), (int) pitchY));

    LatLng bottom = mMap.getProjection().fromScreenLocation(new Point(((int) pitchX), (int) (pitchY + mPitchView.getHeight())));

    return getDistanceBetweenPoints(top, bottom);
  }

  private double getDistanceBetweenPoints(LatLng from, LatLng to) {
    Location start = new Location("");
    start.setLatitude(from.latitude);
    start.setLongitude(from.longitude);

    Location end = new Location("");
    end.setLatitude(to.latitude);
    end.setLongitude(to.longitude);

    return start.distanceTo(end);
  }

  /**
   * At zoom 0 one 256-unit tile spans the equatorial circumference, so metres per unit are
   * 40075016.6856 × cos(lat) / 256 / 2^zoom; solving for zoom takes log2. Example at the equator:
   * 1 m per unit gives log2(156543.03) ≈ 17.26. Longitude is not used.
   */
  protected float getZoomLevel(double metersPerPixel, double latitude, double longitude) {
    double evenPixel = (40075016.6856 * Math.cos(latitude * (Math.PI / 180))) / 256;
    double zoomLevel = Math.log(evenPixel / metersPerPixel) / Math.log(2);

    return (float) zoomLevel;
  }

  /**
   * Any map fragment still under the same id is removed before inflating; on failure this returns
   * false and the constructor sets nothing else up.
   */
  private boolean initialiseView(Context context) {
    removeMapView();
    try {
      view = inflate(context, R.layout.fragment_pitch_positioner, null);

      this.addView(view);
      return true;
    } catch (InflateException e) {
      System.out.println("Pitch Positioner - something went wrong in initialiseView context");
      e.printStackTrace();

      return false;
    }
  }

  private void changeDirectionArrowDirection() {
    if (mShowDirectionPlayArrow) {
      mIsDirectionArrowUp = !mIsDirectionArrowUp;
      rotateArrow(mIsDirectionArrowUp);
    }
  }

  private void rotateArrow(boolean isUp) {
    if (mDirectionArrowView != null) {
      mDirectionArrowView.setRotation(isUp ? 0 : 180);
    }
  }

  /**
   * Tracks mSelectedPitchAnchor across a gesture: ACTION_DOWN picks a corner or checks the arrow,
   * later events while a corner is held resize the rectangle, and ACTION_UP releases it. Returns
   * false only for events that resized, true otherwise, including every event before the map is
   * ready.
   */
  private boolean handleTouchEvent(MotionEvent event) {
    if (mMap == null) return true;

    // Release is handled first, so the up event never resizes, and zoom gestures switched off by
    // an arrow tap come back.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      mSelectedPitchAnchor = PitchAnchor.NONE;
      mMap.getUiSettings().setZoomGesturesEnabled(true);
    }

    float x = event.getX();
    float y = event.getY();

    if (mSelectedPitchAnchor != null && mSelectedPitchAnchor != PitchAnchor.NONE) {

      Point currentPosition = new Point((int) x, (int) y);
      Point delta = subtractPoint(currentPosition, mPreviousLocation);
      mPreviousLocation = currentPosition;

      int width = mPitchView.getWidth();
      int height = mPitchView.getHeight();

      // Each corner moves its own two edges: moving right widens a right corner but narrows a left
      // one, moving down grows a bottom corner but shrinks a top one.
      switch (mSelectedPitchAnchor) {
        case BOTTOM_RIGHT:
          width += delta.x;
          height += delta.y;
          break;
        case TOP_RIGHT:
          width += delta.x;
          height -= delta.y;
          break;
        case BOTTOM_LEFT:
          width -= delta.x;
          height += delta.y;
          break;
        case TOP_LEFT:
          width -= delta.x;
          height -= delta.y;
          break;
      }

      // Example: a 1000 px wide view gives limits 200 to 700; a 100 px rectangle dragged 20 px
      // wider becomes 120 and is raised to 200.
      width = (int) Math.min(Math.max(mMinWidth, width), mMaxWidth);
      height = (int) Math.min(Math.max(mMinHeight, height), mMaxHeight);

      updatePitchSize(width, height);

      return false;
    }


    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      mPreviousLocation = new Point((int) x, (int) y);

      int pitchX = (int) mPitchView.getX();
      int pitchY = (int) mPitchView.getY();

      Point topLeft = new Point(pitchX, pitchY);
      Point topRight = new Point(pitchX + mPitchView.getWidth(), pitchY);
      Point bottomLeft = new Point(pitchX, pitchY + mPitchView.getHeight());
      Point bottomRight = new Point(pitchX + mPitchView.getWidth(), pitchY + mPitchView.getHeight());

      // Corners are tested in this order, each within a 100 px square, so where squares overlap on
      // a small rectangle the earlier corner wins.
      if (checkCollision(x, y, topLeft.x, topLeft.y)) {
        mSelectedPitchAnchor = PitchAnchor.TOP_LEFT;
      } else if (checkCollision(x, y, topRight.x, topRight.y)) {
        mSelectedPitchAnchor = PitchAnchor.TOP_RIGHT;
      } else if (checkCollision(x, y, bottomLeft.x, bottomLeft.y)) {
        mSelectedPitchAnchor = PitchAnchor.BOTTOM_LEFT;
      } else if (checkCollision(x, y, bottomRight.x, bottomRight.y)) {
        mSelectedPitchAnchor = PitchAnchor.BOTTOM_RIGHT;
      } else {
        //If Direction arrow touched
        if (mDirectionArrowView != null && mShowDirectionPlayArrow) {

          int pitchWidth = mPitchView.getWidth();
          int pitchHeight = mPitchView.getHeight();
          int directionXArrowTouchCentre = (pitchX + (pitchWidth / 2));
          int directionYArrowTouchCentre = (pitchY + (pitchHeight / 2));

          // The arrow's hit area is a 180 × 300 px box centred on the rectangle, not the arrow
          // view's own bounds.
          if ((x > (directionXArrowTouchCentre - 90))
            && (x < (directionXArrowTouchCentre + 90))
            && (y > (directionYArrowTouchCentre - 150))
            && (y < (directionYArrowTouchCentre + 150))
          ) {
            changeDirectionArrowDirection();

            // Stops map zooming while the tapping finger stays down; ACTION_UP turns it back on.
            mMap.getUiSettings().setZoomGesturesEnabled(false);

          }
        }

        // Set after an arrow tap too, so the moves that follow don't resize.
        mSelectedPitchAnchor = PitchAnchor.NONE;
      }
    }

    return true;
  }

  public Point subtractPoint(Point a, Point b) {
    return new Point(a.x - b.x, a.y - b.y);
  }

  /**
   * Zoom limits come from fixed ground distances and the rectangle's size limits in dp. The
   * minimum zoom is the higher of the zooms at which 400 m spans 60% of the height or 70% of the
   * width. The maximum is the higher of those at which 10 m spans 10% of the height or 20% of the
   * width.
   */
  private void updateMapZoomConstraint() {
    DisplayMetrics metrics = new DisplayMetrics();
    getActivity(getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
    float density = metrics.density;

    double lat = mPitchInfo.latitude;
    double lon = mPitchInfo.longitude;

    double maxZ1Width = 400;
    double maxZ1MetresPerPixel = maxZ1Width / ((getHeight() / density) * .6);

    double maxZ2Width = 400;
    double maxZ2MetresPerPixel = maxZ2Width / ((getWidth() / density) * .7);

    double maxZ3Width = 10;
    double maxZ3MetresPerPixel = maxZ3Width / ((getHeight() / density) * .1);

    double maxZ4Width = 10;
    double maxZ4MetresPerPixel = maxZ4Width / ((getWidth() / density) * .2);

    mMinZoom = Math.max(getZoomLevel(maxZ1MetresPerPixel, lat, lon), getZoomLevel(maxZ2MetresPerPixel, lat, lon));
    mMaxZoom = Math.max(getZoomLevel(maxZ3MetresPerPixel, lat, lon), getZoomLevel(maxZ4MetresPerPixel, lat, lon));
  }

  /**
   * Removes the fragment registered under the map id and pops the back stack; runs both before
   * inflating and on detach.
   */
  private void removeMapView() {
    FragmentManager fragmentManager = getActivity(getContext()).getFragmentManager();
    if (fragmentManager != null) {

      InterceptSupportMapFragment mapFragment = (InterceptSupportMapFragment) fragmentManager.findFragmentById(R.id.pitchPositionerMap);

      if (mapFragment != null) {
        System.out.println("Pitch Positioner - attempting to remove fragment");
        fragmentManager
          .beginTransaction()
          .remove(mapFragment).commit();
        fragmentManager.popBackStackImmediate();
      }
    }
  }


  /**
   * Unwraps base contexts until an Activity is found; returns null when the chain ends first.
   */
  private Activity getActivity(Context context) {
    if (context == null) {
      return null;
    } else if (context instanceof ContextWrapper) {
      if (context instanceof Activity) {
        return (Activity) context;
      } else {
        return getActivity(((ContextWrapper) context).getBaseContext());
      }
    }

    return null;
  }

  /**
   * True when the touch lies strictly inside a 100 × 100 px square centred on the target point.
   */
  private boolean checkCollision(float x, float y, int targetX, int targetY) {
    if (x > targetX - 50 && x < targetX + 50 && y > targetY - 50 && y < targetY + 50) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Unlike %, gives a non-negative result for positive n, e.g. −1 mod 2π is about 5.28.
   */
  private double modulus(double x, double n) {
    double r = x % n;
    if (r < 0) {
      r += n;
    }

    return r;
  }
}
