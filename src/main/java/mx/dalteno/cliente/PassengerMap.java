/*
 * Draws an offline road map around a trip trace. For a live trip it centres on the newest point;
 * for a finished trip it fits the whole route. A background thread loads the shared road catalog
 * and the marker image, then hands them to the UI thread through post, so until both arrive only
 * the status message is drawn. show replaces the route, and overview switches to finished-trip
 * mode and fits the bounds. drawReceipt renders the same picture at a fixed export size and then
 * restores the view's centre and zoom, while pinch gestures change the zoom within fixed limits.
 */
package mx.dalteno.cliente;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;

import mx.dalteno.common.RoadCatalog;

import org.json.JSONArray;
import org.json.JSONObject;

final class PassengerMap extends View {
    /**
     * Loaded once per process and reused by every map instance, guarded by the synchronized
     * catalog method.
     */
    private static RoadCatalog shared;
    /**
     * Stays null until the loader thread posts the catalog; renderMap skips roads while it is
     * null, and isReady reports it.
     */
    private RoadCatalog roads;
    private Bitmap taxi;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final ScaleGestureDetector zoom;
    private JSONArray route = new JSONArray();
    /**
     * The view centre in degrees and the pixels per degree of latitude; x and y project every
     * point around these three values.
     */
    private double lat = 20.08, lon = -98.37, scale = 110000;
    private String message = "Cargando mapa de Hidalgo…";
    /**
     * historical selects the finished-trip look: start and end labels, no taxi bitmap, and a refit
     * on resize. recorded only picks the footer text in that mode.
     */
    private boolean historical, recorded;
    /**
     * Nonzero only while drawReceipt runs, where they replace the real view size for fitting and
     * projection.
     */
    private int exportWidth, exportHeight;
    /**
     * Synchronized so two maps built at once do not both open the asset; if the open throws,
     * shared stays null and the next call tries again.
     */
    private static synchronized RoadCatalog catalog(Context context) throws Exception {
        if (shared == null) shared = new RoadCatalog(context.getAssets().open("hidalgo-roads.bin"));
        return shared;
    }
    PassengerMap(Context context) {
        super(context); setContentDescription("Mapa del taxi y último tramo compartido"); setMinimumHeight(dp(220));
        zoom = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies the current scale by the gesture factor and clamps it to
                // 4,000–500,000; for example 110,000 × 1.5 gives 165,000, while 400,000 × 1.5
                // stops at 500,000.
                scale = Math.max(4_000, Math.min(500_000, scale * detector.getScaleFactor()));
                invalidate(); return true;
            }
        });
        // Asset reading runs off the UI thread; the fields are assigned only inside post, so the
        // state read by onDraw changes on the UI thread.
        new Thread(() -> {
            try {
                RoadCatalog loaded = catalog(context);
                Bitmap marker;
                try (InputStream stream = context.getAssets().open("taxi-marker.png")) {
                    marker = BitmapFactory.decodeStream(stream);
                }
                post(() -> { roads = loaded; taxi = marker; message = ""; invalidate(); });
            } catch (Exception exception) { post(() -> { message = "No se pudo abrir la cartografía local"; invalidate(); }); }
        }, "passenger-map").start();
    }
    /**
     * A nonzero export size takes priority over the real view size, so fit and projection work
     * even when the view has not been laid out.
     */
    private int mapWidth() { return exportWidth > 0 ? exportWidth : getWidth(); }
    private int mapHeight() { return exportHeight > 0 ? exportHeight : getHeight(); }
    /**
     * Temporarily overwrites lat, lon, scale and the export size; the finally block restores all
     * of them even if fitting or drawing throws.
     */
    void drawReceipt(Canvas canvas) {
        double oldLat = lat, oldLon = lon, oldScale = scale;
        // Genera el mismo mapa que se ve en pantalla con un tamaño fijo,
        // sin depender de que la vista actual tenga tamaño.
        exportWidth = 1062; exportHeight = 460;
        // The map is laid out at 1062 × 460 and drawn at half scale, so it covers 531 × 230 units
        // of the target canvas, and the clip keeps overflow off the rest of the canvas.
        try { fit(); canvas.save(); canvas.scale(.5f, .5f); canvas.clipRect(0, 0, exportWidth, exportHeight); renderMap(canvas); canvas.restore(); }
        finally { exportWidth = 0; exportHeight = 0; lat = oldLat; lon = oldLon; scale = oldScale; }
    }
    boolean isReady() { return roads != null; }
    void overview(JSONArray points, boolean complete) {
        historical = true; recorded = complete; show(points);
        // Fitting is posted rather than run directly, because before layout mapWidth may still be
        // zero and fit would return without changing anything.
        post(this::fit);
    }
    private void fit() {
        // With no points or no size, fit leaves the current centre and scale untouched.
        if (route.length() == 0 || mapWidth() == 0) return;
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (int i = 0; i < route.length(); i++) {
            JSONObject p = route.optJSONObject(i);
            minLat = Math.min(minLat, p.optDouble("lat")); maxLat = Math.max(maxLat, p.optDouble("lat"));
            minLon = Math.min(minLon, p.optDouble("lon")); maxLon = Math.max(maxLon, p.optDouble("lon"));
        }
        lat = (minLat + maxLat) / 2; lon = (minLon + maxLon) / 2;
        // Pixels per degree that make the longitude span fill the width minus a margin, with
        // degrees of longitude shortened by cos(lat); the 0.0001 floor prevents division by zero
        // for a single point or a purely north–south route.
        double xZoom = (mapWidth() - dp(70)) / (Math.max(.0001, maxLon - minLon) * Math.cos(Math.toRadians(lat)));
        double yZoom = (mapHeight() - dp(100)) / Math.max(.0001, maxLat - minLat);
        // The tighter axis wins, clamped to 100–110,000; at density 1, a 1000-pixel-high view over
        // a 0.05° latitude span gives (1000 − 100) / 0.05 = 18,000 on that axis.
        scale = Math.max(100, Math.min(110_000, Math.min(xZoom, yZoom))); invalidate();
    }
    /**
     * Only finished trips refit on resize; a live trip keeps its centre and the user's zoom.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) { super.onSizeChanged(w, h, ow, oh); if (historical) fit(); }
    void show(JSONArray points) {
        route = points == null ? new JSONArray() : points;
        // A live update recentres on the newest point but leaves scale alone.
        if (route.length() > 0) { JSONObject last = route.optJSONObject(route.length()-1); lat = last.optDouble("lat"); lon = last.optDouble("lon"); }
        invalidate();
    }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * A flat projection in which longitude offsets are multiplied by cos(lat) so both axes use
     * similar ground distances; y subtracts because screen y grows downward.
     */
    private float x(double value) { return (float)(mapWidth()/2 + (value - lon) * scale * Math.cos(Math.toRadians(lat))); }
    private float y(double value) { return (float)(mapHeight()/2 - (value - lat) * scale); }
    @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); renderMap(canvas); }
    private void renderMap(Canvas canvas) {
        canvas.drawColor(0xFFF6F3EA);
        if (roads != null) {
            // Half the view plus 30 pixels, converted back to degrees for each axis, gives the
            // query box, so roads crossing the edge are still fetched.
            double marginY = (mapHeight()/2. + 30)/scale, marginX = (mapWidth()/2. + 30)/(scale*Math.cos(Math.toRadians(lat)));
            // The last argument becomes true once the zoom drops below 18,000.
            List<RoadCatalog.Road> visible = roads.query(lon-marginX, lat-marginY, lon+marginX, lat+marginY, scale < 18_000);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(3));
            paint.setColor(0xFFD3C9B9);
            for (RoadCatalog.Road road : visible) {
                Path path = new Path();
                // points stores longitude and latitude pairs in sequence, so the loop steps by two
                // and the first pair starts the path.
                for (int i=0;i<road.points.length;i+=2) {
                    if (i==0) path.moveTo(x(road.points[i]), y(road.points[i+1])); else path.lineTo(x(road.points[i]), y(road.points[i+1]));
                }
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF65503B); paint.setTextSize(dp(10)); HashSet<String> labels = new HashSet<>(); int labelCount = 0;
            // Each name is drawn at its road's first point, only inside an inner margin, once per
            // distinct name, and for no more than eight names in total.
            for (RoadCatalog.Road road : visible) { float px = x(road.points[0]), py = y(road.points[1]); if (!road.name.isEmpty() && px > 10 && px < mapWidth()-dp(100) && py > dp(30) && py < mapHeight()-dp(45) && labels.add(road.name) && labelCount++ < 8) canvas.drawText(road.name, px, py, paint); }
        }
        Path tracePath = new Path();
        // Un punto con break_before inicia un tramo nuevo: la ausencia de GPS
        // se ve como un espacio y no como una línea recta entre posiciones.
        for (int i=0;i<route.length();i++) {
            JSONObject p = route.optJSONObject(i);
            if (i == 0 || p.optBoolean("break_before")) {
                tracePath.moveTo(x(p.optDouble("lon")), y(p.optDouble("lat")));
            } else {
                tracePath.lineTo(x(p.optDouble("lon")), y(p.optDouble("lat")));
            }
        }
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(5)); paint.setColor(0xFF8A1538); canvas.drawPath(tracePath, paint);
        paint.setStyle(Paint.Style.FILL);
        if (route.length() > 0) {
            JSONObject last = route.optJSONObject(route.length()-1); float px=x(last.optDouble("lon")), py=y(last.optDouble("lat"));
            paint.setColor(0xFF621132); canvas.drawCircle(px,py,dp(7),paint);
            // The taxi bitmap is drawn only for live trips and only after it has loaded, in a box
            // whose bottom edge sits 5 dp above the dot.
            if (!historical && taxi != null) {
                RectF target = new RectF(px-dp(32),py-dp(30),px+dp(32),py-dp(5));
                // Sólo se dibuja la franja central de la imagen.
                Rect source = new Rect(0, (int)(taxi.getHeight()*.30), taxi.getWidth(), (int)(taxi.getHeight()*.70));
                canvas.drawBitmap(taxi, source, target, paint);
            }
        }

        if (historical && route.length() > 0) {
            JSONObject first = route.optJSONObject(0);
            paint.setColor(0xFF26745E); canvas.drawCircle(x(first.optDouble("lon")), y(first.optDouble("lat")), dp(7), paint);
            paint.setTextSize(dp(12)); canvas.drawText("Inicio", x(first.optDouble("lon")) + dp(10), y(first.optDouble("lat")) - dp(8), paint);
            JSONObject endPoint = route.optJSONObject(route.length()-1);
            // The end label is offset left and below the final dot.
            paint.setColor(0xFF621132); canvas.drawText("Fin del trazado", x(endPoint.optDouble("lon")) - dp(70), y(endPoint.optDouble("lat")) + dp(20), paint);
        }
        // A translucent band across the bottom 43 dp holds the attribution line and the status
        // line.
        paint.setColor(0xEEFFFFFF); canvas.drawRect(0,mapHeight()-dp(43),mapWidth(),mapHeight(),paint);
        paint.setColor(0xFF65503B); paint.setTextSize(dp(10));
        canvas.drawText("© OpenStreetMap contributors · ODbL · Hidalgo offline", dp(8), mapHeight()-dp(25), paint);
        // The status line reads "no points" when the route is empty. In finished mode it depends
        // on recorded. In live mode it compares the newest point's time field with the clock in
        // milliseconds: older than 20 seconds reads as stale, and a missing time reads as 0, so it
        // is stale as well.
        canvas.drawText(route.length() == 0 ? "Sin posiciones disponibles" : historical ? (recorded ? "Recorrido registrado · tramos separados si falta GPS" : "Último tramo recibido") : System.currentTimeMillis() - route.optJSONObject(route.length()-1).optLong("time") > 20_000 ? "Ubicación sin actualizar · último tramo recibido" : "Último tramo compartido · ubicación del operador", dp(8), mapHeight()-dp(9), paint);
        // Shows the loading or error text until the catalog arrives, or permanently if loading
        // failed.
        if (!message.isEmpty()) { paint.setTextSize(dp(13)); canvas.drawText(message, dp(10), dp(24), paint); }
    }
    // Un gesto con varios dedos es zoom: la vista padre no debe interceptarlo.
    @Override public boolean onTouchEvent(MotionEvent event) { zoom.onTouchEvent(event); if (event.getPointerCount() > 1) getParent().requestDisallowInterceptTouchEvent(true); return true; }
}
