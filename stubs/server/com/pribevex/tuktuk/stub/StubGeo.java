/*
 * Stand-in for the backend's geocoder and local map data (geocode, reverse, map-labels, map-roads; the places
 * and roads of stubs/data/stub-places.json) and for the OSRM router at router.project-osrm.org (straight
 * segments between the given points, haversine distance, a fixed speed).
 */
package com.pribevex.tuktuk.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StubGeo {
    private final JSONArray places, roads;

    StubGeo(JSONObject data) {
        places = data.optJSONArray("places");
        roads = data.optJSONArray("roads");
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(a));
    }

    /** About the width of a phone screen at that zoom. */
    private static double viewRadius(double zoom) { return 1e8 / Math.pow(2, zoom); }

    private List<JSONObject> byDistance(double lat, double lng) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < places.length(); i++) out.add(places.optJSONObject(i));
        if (!Double.isNaN(lat) && !Double.isNaN(lng)) out.sort((a, b) -> Double.compare(
                meters(lat, lng, a.optDouble("lat"), a.optDouble("lng")), meters(lat, lng, b.optDouble("lat"), b.optDouble("lng"))));
        return out;
    }

    JSONObject geocode(String query, double lat, double lng) throws JSONException {
        String q = query.trim().toLowerCase(Locale.ROOT);
        JSONArray results = new JSONArray();
        if (!q.isEmpty()) for (JSONObject p : byDistance(lat, lng)) {
            if (p.optString("name").contains(q) || q.contains(p.optString("name"))
                    || p.optString("name_en").toLowerCase(Locale.ROOT).contains(q)) {
                results.put(new JSONObject().put("name", p.optString("name")).put("lat", p.optDouble("lat")).put("lng", p.optDouble("lng")));
            }
        }
        return new JSONObject().put("results", results);
    }

    JSONObject reverse(double lat, double lng) throws JSONException {
        JSONObject nearest = byDistance(lat, lng).get(0);
        return new JSONObject().put("name", nearest.optString("name"))
                .put("distance_m", Math.round(meters(lat, lng, nearest.optDouble("lat"), nearest.optDouble("lng"))));
    }

    JSONObject labels(double lat, double lng, double zoom) throws JSONException {
        JSONArray labels = new JSONArray();
        for (JSONObject p : byDistance(lat, lng)) {
            if (meters(lat, lng, p.optDouble("lat"), p.optDouble("lng")) > viewRadius(zoom)) break;
            labels.put(new JSONObject().put("name", p.optString("name")).put("lat", p.optDouble("lat"))
                    .put("lng", p.optDouble("lng")).put("kind", p.optString("kind", "place")));
        }
        return new JSONObject().put("labels", labels);
    }

    JSONObject roads(double lat, double lng, double zoom) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < roads.length(); i++) {
            JSONObject road = roads.optJSONObject(i);
            JSONArray line = road.optJSONArray("coordinates");
            for (int j = 0; j < line.length(); j++) {
                JSONArray point = line.optJSONArray(j);
                if (meters(lat, lng, point.optDouble(1), point.optDouble(0)) <= viewRadius(zoom)) {
                    out.put(new JSONObject().put("name", road.optString("name")).put("highway", road.optString("highway"))
                            .put("geometry", new JSONObject().put("type", "LineString").put("coordinates", line)));
                    break;
                }
            }
        }
        return new JSONObject().put("roads", out);
    }

    /** OSRM's /route/v1/driving/{lng,lat;lng,lat;...} answer, for the fields the app reads. */
    static JSONObject route(String coordinates, double speedKmh) throws JSONException {
        JSONArray line = new JSONArray();
        double distance = 0;
        for (String pair : coordinates.split(";")) {
            String[] lngLat = pair.split(",");
            double lng, lat;
            try {
                lng = Double.parseDouble(lngLat[0]);
                lat = Double.parseDouble(lngLat[1]);
            } catch (RuntimeException e) {
                return new JSONObject().put("code", "InvalidQuery").put("message", "Query string malformed");
            }
            if (line.length() > 0) {
                JSONArray last = line.getJSONArray(line.length() - 1);
                distance += meters(last.getDouble(1), last.getDouble(0), lat, lng);
            }
            line.put(new JSONArray().put(lng).put(lat));
        }
        if (line.length() < 2) return new JSONObject().put("code", "InvalidQuery").put("message", "Need at least two coordinates");
        // 1000 m at 36 km/h (10 m/s) gives 100 s. Unlike OSRM, whose distance and duration follow
        // the road network and its speeds, this stub sums straight-line legs at one speed.
        double duration = distance / (speedKmh / 3.6);
        JSONObject route = new JSONObject().put("distance", distance).put("duration", duration).put("weight", duration)
                .put("geometry", new JSONObject().put("type", "LineString").put("coordinates", line));
        return new JSONObject().put("code", "Ok").put("routes", new JSONArray().put(route));
    }
}
