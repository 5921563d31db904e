/*
 * Stand-in support, not a library class: the search server behind the app's FirebaseSearchService
 * (an Elasticsearch bridge in the real back end). Started with the default app's database, it
 * answers each request written under search/request/<key> at search/response/<key> with
 * {hits: {total, hits: [{_id}, ...]}}: the stored lists ("list_location") or places
 * ("place_location") whose location passes the request's geo_bounding_box or geo_distance filter,
 * sorted by distance from the _geo_distance sort location and cut to the request's size.
 */
package standin;

import android.support.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SearchResponder implements ValueEventListener {

    private static final double EARTH_RADIUS_KM = 6371.0088;
    private static final Pattern DISTANCE = Pattern.compile("\\s*([0-9.]+)\\s*(km|m|mi)?\\s*");

    private final DatabaseReference root;
    private final DatabaseReference search;
    private final Set<String> taken = new HashSet<>();

    private SearchResponder(FirebaseDatabase database) {
        root = database.getReference();
        search = database.getReference("search");
    }

    public static SearchResponder start(FirebaseDatabase database) {
        SearchResponder responder = new SearchResponder(database);
        responder.search.child("request").addValueEventListener(responder);
        return responder;
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot requests) {
        for (DataSnapshot request : requests.getChildren()) {
            if (taken.add(request.getKey())) {
                answer(request);
            }
        }
    }

    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {
        // The in-memory database cancels nothing.
    }

    private void answer(final DataSnapshot request) {
        String type = request.child("type").getValue(String.class);
        String node = "list_location".equals(type) ? "lists"
                : "place_location".equals(type) ? "places" : null;
        if (node == null) {
            respond(request.getKey(), new ArrayList<String>(), 0);
            return;
        }
        root.child(node).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot items) {
                search(request, items);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // The in-memory database cancels nothing.
            }
        });
    }

    private void search(DataSnapshot request, DataSnapshot items) {
        DataSnapshot filter = request.child("body/query/bool/filter");
        DataSnapshot box = filter.child("geo_bounding_box/location");
        DataSnapshot near = filter.child("geo_distance");
        DataSnapshot sort = request.child("body/sort/0/_geo_distance");
        double[] sortFrom = point(sort.child("location"));
        double maxKm = near.exists() ? kilometres(near.child("distance").getValue(String.class)) : 0;
        double[] nearFrom = point(near.child("location"));

        final Map<String, Double> distances = new HashMap<>();
        List<String> keys = new ArrayList<>();
        for (DataSnapshot item : items.getChildren()) {
            double[] location = point(item.child("location"));
            if (location == null
                    || (box.exists() && !inBox(box, location))
                    || (near.exists() && (nearFrom == null || km(nearFrom, location) > maxKm))) {
                continue;
            }
            keys.add(item.getKey());
            distances.put(item.getKey(), sortFrom == null ? 0 : km(sortFrom, location));
        }

        final boolean descending = "desc".equals(sort.child("order").getValue(String.class));
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int byDistance = Double.compare(distances.get(a), distances.get(b));
                return byDistance != 0 ? (descending ? -byDistance : byDistance) : a.compareTo(b);
            }
        });
        Integer size = request.child("size").getValue(Integer.class);
        int total = keys.size();
        if (size == null) {
            size = 10;
        }
        respond(request.getKey(), keys.subList(0, Math.min(size, total)), total);
    }

    private void respond(String key, List<String> ids, int total) {
        List<Map<String, Object>> hits = new ArrayList<>();
        for (String id : ids) {
            hits.add(Collections.<String, Object>singletonMap("_id", id));
        }
        Map<String, Object> hitsNode = new HashMap<>();
        // total keeps the response there even when no hit matched.
        hitsNode.put("total", total);
        hitsNode.put("hits", hits);
        search.child("response").child(key).setValue(Collections.singletonMap("hits", hitsNode));
        search.child("request").child(key).removeValue();
    }

    private static boolean inBox(DataSnapshot box, double[] location) {
        Double top = box.child("top").getValue(Double.class);
        Double left = box.child("left").getValue(Double.class);
        Double bottom = box.child("bottom").getValue(Double.class);
        Double right = box.child("right").getValue(Double.class);
        if (top == null || left == null || bottom == null || right == null) {
            return false;
        }
        boolean latitudeIn = location[0] <= top && location[0] >= bottom;
        // A box whose left edge lies east of its right edge crosses the 180th meridian.
        boolean longitudeIn = left <= right
                ? location[1] >= left && location[1] <= right
                : location[1] >= left || location[1] <= right;
        return latitudeIn && longitudeIn;
    }

    private static double[] point(DataSnapshot location) {
        Double lat = location.child("lat").getValue(Double.class);
        Double lon = location.child("lon").getValue(Double.class);
        return lat == null || lon == null ? null : new double[] {lat, lon};
    }

    /**
     * "12.500km", "800m" or "3mi" in kilometres; a bare number is metres.
     */
    private static double kilometres(String distance) {
        Matcher matcher = DISTANCE.matcher(distance == null ? "" : distance);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Bad distance: " + distance);
        }
        double value = Double.parseDouble(matcher.group(1));
        String unit = matcher.group(2) == null ? "m" : matcher.group(2).toLowerCase(Locale.US);
        return unit.equals("km") ? value : unit.equals("mi") ? value * 1.609344 : value / 1000;
    }

    /**
     * Great-circle distance in kilometres.
     */
    private static double km(double[] from, double[] to) {
        double dLat = Math.toRadians(to[0] - from[0]);
        double dLon = Math.toRadians(to[1] - from[1]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0]))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
