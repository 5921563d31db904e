/*
 * Checks the rows the Discover adapter shows, as they are laid out in a real RecyclerView. The
 * rows are a friends' section, an ad row when ad test mode is on, and an everyone's section, each
 * with a header that names the place. Each test calls setData and then reads the rows back through
 * rows(). rows() attaches the adapter once, so later setData calls reach the view as item changes
 * rather than a fresh bind. Row taps are checked through the titles the selection listener
 * records.
 */
package com.dralero.wila.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.dralero.wila.R;
import com.dralero.wila.TestSession;
import com.dralero.wila.data.facebook.FacebookUser;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.lists.Place;
import com.dralero.wila.model.SearchService.ListResult;
import com.dralero.wila.model.SearchService.PlaceResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The Discover adapter's rows: friends' section, the ad row (test mode only), everyone's section. */
@RunWith(RobolectricTestRunner.class)
public class FriendsAdapterTest {

    /**
     * The theme wrapper gives the inflated row layouts the app theme's attributes.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    /**
     * Records taps in the order they happen: "title: place" for a place row, or just the list
     * title.
     */
    private final List<String> picked = new ArrayList<>();
    private final FriendsAdapter adapter = new FriendsAdapter(new FriendsAdapter.OnItemSelectedListener() {
        @Override
        public void onPlaceSelected(MeanderList list, Place place) {
            picked.add(list.getTitle() + ": " + place.getName());
        }

        @Override
        public void onListSelected(MeanderList list) {
            picked.add(list.getTitle());
        }
    });
    private final RecyclerView view = new RecyclerView(context);

    /**
     * The property is cleared so each test starts with it absent; the first test relies on that
     * absence to get the ad row.
     */
    @After
    public void tearDown() {
        System.clearProperty("wila.ads.test_mode");
    }

    @Test
    public void inTestModeTheAdRowSitsBetweenTheSections() {
        // Arguments are friends' results, everyone's results and the place name used in both
        // headers. The rows are 0 friends' header, 1 Tacos, 2 Parks, 3 Ad, 4 everyone's header, 5
        // Views.
        adapter.setData(context, Arrays.asList(list("a", "Tacos", "Sam"), list("b", "Parks", "Kim")),
                Collections.singletonList(list("c", "Views", "Lee")), "SF");
        assertEquals(Arrays.asList("Friends' lists near SF", "Tacos Sam", "Parks Kim", "Ad",
                "Everyone's lists near SF", "Views Lee"), rows());
        // Taps row 5 (Views), then row 2 (Parks); picked keeps that order.
        view.getChildAt(5).performClick();
        view.getChildAt(2).performClick();
        assertEquals(Arrays.asList("Views", "Parks"), picked);

        // Without friends' lists the ad comes first; the rows follow the new data through the diff.
        adapter.setData(context, Collections.<ListResult>emptyList(),
                Arrays.asList(list("c", "Views", "Lee"), list("d", "Lake", "Lee")), "Oakland");
        // With no friends' lists, the friends' header is dropped too, so the ad row is first.
        assertEquals(Arrays.asList("Ad", "Everyone's lists near Oakland", "Views Lee", "Lake Lee"), rows());

        adapter.setData(context, Collections.singletonList(list("a", "Tacos", "Sam")),
                Collections.<ListResult>emptyList(), "SF");
        // With no everyone's results, that header is dropped and the ad row comes last.
        assertEquals(Arrays.asList("Friends' lists near SF", "Tacos Sam", "Ad"), rows());

        // No results: no ad either.
        adapter.setData(context, Collections.<ListResult>emptyList(), Collections.<ListResult>emptyList(), "SF");
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void outOfTestModeThereIsNoAdRow() {
        // "false" turns the ad row off; both sections then sit next to each other.
        System.setProperty("wila.ads.test_mode", "false");
        adapter.setData(context, Collections.singletonList(list("a", "Tacos", "Sam")),
                Collections.singletonList(list("c", "Views", "Lee")), "SF");
        assertEquals(Arrays.asList("Friends' lists near SF", "Tacos Sam", "Everyone's lists near SF", "Views Lee"), rows());
        adapter.setData(context, Collections.<ListResult>emptyList(),
                Collections.singletonList(list("c", "Views", "Lee")), "SF");
        assertEquals(Arrays.asList("Everyone's lists near SF", "Views Lee"), rows());
    }

    @Test
    public void placeResultsShowThePlaceAndOpenIt() {
        System.setProperty("wila.ads.test_mode", "false");
        // Place mode changes the header to "places" and shows each place's name with its owner
        // instead of a list title.
        adapter.setShowLists(false);
        Place place = new Place("c");
        place.setKey("p");
        place.setName("Tartine");
        ListResult result = list("c", "Views", "Lee");
        adapter.setData(context, Collections.<ListResult>emptyList(),
                Collections.<ListResult>singletonList(new PlaceResult(place, result.list, result.owner)), "SF");
        assertEquals(Arrays.asList("Everyone's places near SF", "Tartine Lee"), rows());
        view.getChildAt(1).performClick();
        assertEquals(Collections.singletonList("Views: Tartine"), picked);
    }

    /**
     * The owner's name is used both as the user's id and as the shown name.
     */
    private static ListResult list(String key, String title, String owner) {
        MeanderList list = new MeanderList();
        list.setKey(key);
        list.setTitle(title);
        FacebookUser user = new FacebookUser(owner);
        user.name = owner;
        return new ListResult(list, user);
    }

    /** Each row laid out as the user sees it: its texts, blanks left out. */
    private List<String> rows() {
        if (view.getAdapter() == null) {
            view.setLayoutManager(new LinearLayoutManager(context));
            view.setItemAnimator(null); // rows removed are gone at once
            view.setAdapter(adapter);
        }
        // The 10000-pixel height makes the layout manager create every row at once. The size check
        // at the end catches any row that is not laid out.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 10000);
        // Lets posted diff updates reach the view before the children are read.
        TestSession.idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            List<String> texts = new ArrayList<>(TestSession.texts(view.getChildAt(i)));
            // Blank texts are dropped, so a row with an empty view reads as "Tacos Sam" rather
            // than with extra spaces.
            texts.removeAll(Collections.singleton(""));
            rows.add(String.join(" ", texts));
        }
        assertEquals(adapter.getItemCount(), rows.size());
        return rows;
    }
}
