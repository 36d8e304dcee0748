/*
 * Shows a driver's route on an OpenStreetMap map, with a status pill at top left, a round recenter
 * button at top right and an attribution label at bottom right, all stacked over the map in a
 * FrameLayout. Each call to setMapData replaces the route line and the markers this view added
 * before, then fits the camera when asked to or when nothing has centred the map yet. The fit is
 * posted so it runs after layout. The host must forward onResume and onPause to the map, and
 * recenter and setMessage may be called at any time.
 */
package com.torrelor.driver;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

final class DriverRouteMapView extends FrameLayout {
    private final MapView map;
    private final TextView status;
    private final Button recenterButton;
    /**
     * These track only the overlays this view added, so the next setMapData can remove exactly
     * them and leave any other overlays on the map.
     */
    private Polyline routeLine;
    private final List<Marker> markers = new ArrayList<>();
    /**
     * Text shown until the first setMessage call; the constructor passes it through setMessage so
     * the status view starts with it.
     */
    private String currentMessage = "Memuat peta dan rute...";
    /**
     * Stays false until the first posted camera fit runs. While it is false, setMapData fits even
     * when fitRoute is false, so the first data centres the map but later refreshes keep the
     * driver's pan and zoom.
     */
    private boolean hasInitialCenter;

    DriverRouteMapView(Context context) {
        super(context);
        setClipChildren(true);
        setClipToPadding(true);
        // osmdroid sends this value as the User-Agent on tile requests; it is set before the
        // MapView exists so the first tiles carry it.
        Configuration.getInstance().setUserAgentValue(context.getPackageName());
        map = new MapView(context);
        map.setClipChildren(true);
        map.setClipToPadding(true);
        // The standard OpenStreetMap tile style, which is why the attribution label is added
        // further down.
        map.setTileSource(TileSourceFactory.MAPNIK);
        map.setMultiTouchControls(true);
        map.setTilesScaledToDpi(true);
        // Starting zoom, used only until a fit or recenter changes it.
        map.getController().setZoom(10d);
        addView(map, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        status = new TextView(context);
        status.setTextColor(Color.rgb(15, 42, 74));
        status.setTextSize(11f);
        status.setGravity(Gravity.CENTER_VERTICAL);
        status.setPadding(dp(10), dp(6), dp(10), dp(6));
        status.setBackground(roundDrawable(Color.WHITE, 10));
        status.setElevation(dp(4));
        LayoutParams statusParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP);
        statusParams.setMargins(dp(10), dp(10), dp(10), 0);
        addView(status, statusParams);

        recenterButton = new Button(context);
        recenterButton.setText("◎");
        recenterButton.setTextSize(20f);
        recenterButton.setTextColor(Color.rgb(15, 42, 74));
        recenterButton.setAllCaps(false);
        recenterButton.setPadding(0, 0, 0, 0);
        recenterButton.setBackground(roundDrawable(Color.WHITE, 24));
        recenterButton.setElevation(dp(4));
        LayoutParams recenterParams = new LayoutParams(dp(44), dp(44), Gravity.END | Gravity.TOP);
        recenterParams.setMargins(0, dp(10), dp(10), 0);
        addView(recenterButton, recenterParams);

        TextView attribution = new TextView(context);
        attribution.setText("© OpenStreetMap contributors");
        attribution.setTextColor(Color.rgb(51, 65, 85));
        attribution.setTextSize(9f);
        attribution.setPadding(dp(5), dp(3), dp(5), dp(3));
        attribution.setBackgroundColor(0xCCFFFFFF);
        LayoutParams attributionParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
        attributionParams.setMargins(0, 0, dp(6), dp(5));
        addView(attribution, attributionParams);
        setMessage(currentMessage);
    }

    /**
     * Each call replaces the previous listener; the button does nothing else, so the action
     * decides where to move, for example by calling recenter.
     */
    void setOnRecenter(Runnable action) {
        recenterButton.setOnClickListener(view -> action.run());
    }

    /**
     * Builds the overlays in order: route line first, then waypoint markers, then the driver
     * marker. Because of that order, markers draw over the line and the driver marker draws over
     * the waypoints.
     */
    void setMapData(
        List<GeoPoint> waypoints,
        List<String> waypointTitles,
        List<GeoPoint> routeGeometry,
        GeoPoint position,
        boolean livePosition,
        boolean fitRoute
    ) {
        map.getOverlays().remove(routeLine);
        routeLine = null;
        for (Marker marker : markers) {
            map.getOverlays().remove(marker);
        }
        markers.clear();
        // A line needs at least two points, so a null, empty or one-point geometry draws no route
        // and falls back to the waypoints for fitting.
        if (routeGeometry != null && routeGeometry.size() > 1) {
            routeLine = new Polyline(map);
            routeLine.setPoints(routeGeometry);
            routeLine.setColor(Color.rgb(29, 78, 216));
            routeLine.setWidth(dp(5));
            map.getOverlays().add(routeLine);
        }

        if (waypoints != null) {
            for (int index = 0; index < waypoints.size(); index++) {
                final GeoPoint point = waypoints.get(index);
                // With one waypoint, index 0 is both origin and destination, and the origin branch
                // wins. With three, the labels are "1", "2" and "3", the colours are blue, amber
                // and dark blue, and the middle default title ends in "2".
                final boolean origin = index == 0;
                final boolean destination = index == waypoints.size() - 1;
                String title = origin
                    ? "Titik muat utama"
                    : destination ? "Tujuan utama" : "Titik perjalanan " + (index + 1);
                // A caller title is used only when the list reaches this index and the entry is
                // not empty; otherwise the default title stays.
                if (waypointTitles != null && index < waypointTitles.size() && !waypointTitles.get(index).isEmpty()) {
                    title = waypointTitles.get(index);
                }
                final String label = String.valueOf(index + 1);
                final int color = origin
                    ? Color.rgb(37, 99, 235)
                    : destination ? Color.rgb(15, 42, 74) : Color.rgb(245, 158, 11);
                Marker marker = marker(point, label, title, color);
                map.getOverlays().add(marker);
                markers.add(marker);
            }
        }
        // The driver marker is labelled "T", green when the position is live and grey otherwise.
        // It joins markers so the next call removes it too.
        if (position != null) {
            final String label = livePosition ? "Posisi GPS aktif Driver" : "Posisi GPS terakhir Driver";
            final int color = livePosition ? Color.rgb(16, 185, 129) : Color.rgb(100, 116, 139);
            Marker marker = marker(position, "T", label, color);
            map.getOverlays().add(marker);
            markers.add(marker);
        }
        // Chooses what to fit: the route geometry when it can be drawn, else the waypoints, else
        // the driver position alone.
        List<GeoPoint> fitPoints = routeGeometry != null && routeGeometry.size() > 1 ? routeGeometry : waypoints;
        if (position != null && (fitPoints == null || fitPoints.isEmpty())) {
            fitPoints = new ArrayList<>();
            fitPoints.add(position);
        }
        if (fitPoints != null && !fitPoints.isEmpty() && (fitRoute || !hasInitialCenter)) {
            // The posted task gets its own list, so adding the position here keeps the driver
            // inside the fitted box without changing the caller's list. A position already in the
            // list is not added again, so the driver alone stays a single point.
            final List<GeoPoint> visiblePoints = new ArrayList<>(fitPoints);
            if (position != null && !visiblePoints.contains(position)) {
                visiblePoints.add(position);
            }
            // Posting runs the fit after the pending layout pass, when the map has a size to fit
            // into. hasInitialCenter is set only inside the task, so two calls made before it runs
            // will both fit.
            post(() -> {
                // One point gives a box with no extent, so the map centres on it at zoom 13
                // instead; a lone waypoint plus a position already makes two points and goes to
                // the box branch.
                if (visiblePoints.size() == 1) {
                    map.getController().setCenter(visiblePoints.get(0));
                    map.getController().setZoom(13d);
                } else {
                    // Animated fit with a 32 dp border so the end markers are not cut off at the
                    // edges.
                    map.zoomToBoundingBox(BoundingBox.fromGeoPoints(visiblePoints), true, dp(32));
                }
                hasInitialCenter = true;
            });
        }
        map.invalidate();
    }

    void setMessage(String message) {
        // A null or blank message falls back to the default ready text rather than leaving the
        // pill empty.
        currentMessage = message == null || message.trim().isEmpty() ? "Rute siap" : message;
        status.setText(currentMessage);
    }

    /**
     * A null position is ignored. Otherwise the map pans with animation and jumps to the same zoom
     * 13 used for single-point fits.
     */
    void recenter(GeoPoint position) {
        if (position != null) {
            map.getController().animateTo(position);
            map.getController().setZoom(13d);
        }
    }

    /**
     * The host's lifecycle must reach the MapView through this method and onPause.
     */
    void onResume() {
        map.onResume();
    }

    void onPause() {
        map.onPause();
    }

    /**
     * The icon is anchored at its centre so the circle sits on the coordinate. The snippet repeats
     * the label.
     */
    private Marker marker(GeoPoint point, String label, String title, int color) {
        Marker marker = new Marker(map);
        marker.setPosition(point);
        marker.setTitle(title);
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        marker.setIcon(new TextMarkerDrawable(color, label, dp(28)));
        marker.setSnippet(label);
        return marker;
    }

    private GradientDrawable roundDrawable(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Rounds to whole pixels; at density 2.75, dp(10) is 27.5 and rounds to 28.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Draws a filled circle inside a thin white ring, with the label centred in bold white text.
     * Alpha and colour filter go through the one shared Paint.
     */
    private static final class TextMarkerDrawable extends Drawable {
        private final int fillColor;
        private final String label;
        private final int size;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        TextMarkerDrawable(int fillColor, String label, int size) {
            this.fillColor = fillColor;
            this.label = label;
            this.size = size;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float centerX = bounds.exactCenterX();
            float centerY = bounds.exactCenterY();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(centerX, centerY, size / 2f, paint);
            paint.setColor(fillColor);
            // The inner circle is 2 px smaller in radius, which leaves a 2 px white ring. With
            // size 84 px the radii are 42 and 40.
            canvas.drawCircle(centerX, centerY, size / 2f - 2f, paint);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            // The text size scales with the diameter: 84 × 0.42 gives about 35 px.
            paint.setTextSize(size * 0.42f);
            paint.setFakeBoldText(true);
            // ascent is negative and descent positive, so subtracting their average from the
            // centre puts the glyphs' middle on centreY rather than their baseline.
            float baseline = centerY - (paint.ascent() + paint.descent()) / 2f;
            canvas.drawText(label, centerX, baseline, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }
    }
}
