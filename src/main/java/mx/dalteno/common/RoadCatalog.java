/*
 * The offline road catalog that the passenger map draws. It reads the whole catalog from the
 * stream once, as a DataInputStream of:
 *   int road count; then per road: UTF name ("" when unnamed), boolean major, int point count,
 *   and that many points, each a double longitude and a double latitude.
 */
package mx.dalteno.common;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class RoadCatalog {
    public static final class Road {
        public final String name;
        /** Longitude, latitude pairs in sequence. */
        public final double[] points;
        final boolean major;
        final double minLon, minLat, maxLon, maxLat;

        Road(String name, boolean major, double[] points) {
            this.name = name; this.major = major; this.points = points;
            double west = 180, south = 90, east = -180, north = -90;
            for (int i = 0; i < points.length; i += 2) { west = Math.min(west, points[i]); east = Math.max(east, points[i]); south = Math.min(south, points[i+1]); north = Math.max(north, points[i+1]); }
            minLon = west; minLat = south; maxLon = east; maxLat = north;
        }
    }

    private final List<Road> roads = new ArrayList<>();

    public RoadCatalog(InputStream stream) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(stream))) {
            for (int count = in.readInt(); count > 0; count--) {
                String name = in.readUTF(); boolean major = in.readBoolean();
                double[] points = new double[in.readInt() * 2];
                for (int i = 0; i < points.length; i++) points[i] = in.readDouble();
                roads.add(new Road(name, major, points));
            }
        }
    }

    /** The roads whose extent meets the box; with majorOnly (zoomed out) only the major roads. */
    public List<Road> query(double minLon, double minLat, double maxLon, double maxLat, boolean majorOnly) {
        List<Road> found = new ArrayList<>();
        for (Road road : roads)
            if ((road.major || !majorOnly) && road.maxLon >= minLon && road.minLon <= maxLon && road.maxLat >= minLat && road.minLat <= maxLat) found.add(road);
        return found;
    }
}
