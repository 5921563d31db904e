/*
 * Drives each CrashlyticsTracker method and reads back what it logs under the "Answers" tag as
 * "name {attributes}" strings, in call order. Booleans show up as 1 or 0. Null subjects log
 * nothing. logError writes an empty message for null, "null" for a missing throwable, and a stack
 * trace cut to 99 characters.
 */
package com.dralero.wila.analytics;

import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.lists.Place;
import com.google.android.gms.location.places.internal.PlaceEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashlyticsTrackerTest {

    private final Tracker tracker = new CrashlyticsTracker();

    /**
     * Reads the "Answers" tag from Robolectric's captured log, one message per tracked event.
     */
    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
            events.add(item.msg);
        }
        return events;
    }

    @Test
    public void eachTrackedActionBecomesOneEventWithItsAttributes() {
        MeanderList list = new MeanderList();
        list.setKey("-Lalex-weekend");
        list.setPlaceId("sf");
        Place place = new Place("-Lalex-weekend");
        place.setPlaceId("tartine");

        tracker.createListFromFab(list);
        tracker.createPlaceFromFriend(place);
        tracker.showFavorites();
        tracker.showDiscover();
        // true and false become is_map_showing=1 and is_searching_lists=0 in the expected event.
        tracker.search(PlaceEntity.find("oakland"), true, false);
        tracker.viewPlace(place, Tracker.ViewOrigin.LIST, false);
        tracker.sharePlace(place);
        tracker.openDeepLink(list);

        assertEquals(Arrays.asList(
                "create_list {location=sf, origin=FAB}",
                "create_place {location=tartine, origin=FRIEND_LIST}",
                "show_subscreen {name=FAVORITES}",
                "show_screen {name=DISCOVER}",
                "search {location=oakland, is_map_showing=1, is_searching_lists=0}",
                "view_place {location=tartine, origin=LIST, is_map_showing=0}",
                "share_list {location=tartine}",
                "open_deep_link {list_id=-Lalex-weekend, location=sf}"), events());
    }

    @Test
    public void missingSubjectsLogNothingAndErrorsCarryACutStackTrace() {
        // Each of these calls passes a null subject, and the empty list checks that none of them
        // logs an event.
        tracker.createListFromPlace(null);
        tracker.viewList(null, Tracker.ViewOrigin.FRIENDS, true);
        tracker.search(null, false, true);
        assertEquals(Collections.emptyList(), events());

        // A null message is written as an empty error_message, while the exception's text starts
        // the trace.
        tracker.logError(null, new IllegalStateException("boom"));
        tracker.logError("no trace", null);

        String withTrace = events().get(0);
        assertTrue(withTrace, withTrace.startsWith("app_error {error_message=, error_stack_trace=java.lang.IllegalStateException: boom"));
        // 18 is the length of "error_stack_trace="; dropping the last character removes the
        // closing brace, leaving only the trace.
        String trace = withTrace.substring(withTrace.indexOf("error_stack_trace=") + 18, withTrace.length() - 1);
        assertEquals(99, trace.length());
        // A missing throwable gives the literal error_stack_trace=null.
        assertEquals("app_error {error_message=no trace, error_stack_trace=null}", events().get(1));
    }
}
