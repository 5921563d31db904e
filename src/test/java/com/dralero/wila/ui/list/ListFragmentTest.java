/*
 * Checks how ListFragment.onItemMove renumbers place positions, reading names and positions back
 * from the ListsWithHeaderAdapter in the order they are shown. setUp adds two places at position 5
 * to the owner's list before opening it, so the four stored positions are 0, 1, 5 and 5, with a
 * gap and a tie. Adapter indices count the header, so the places are rows 1 to 4. Each test
 * expects positions 0 to 3 in shown order after the move.
 */
package com.dralero.wila.ui.list;

import android.widget.TextView;

import com.dralero.wila.R;
import com.dralero.wila.TestSession;
import com.dralero.wila.adapter.ListsWithHeaderAdapter;
import com.dralero.wila.data.FirebaseRepository;
import com.dralero.wila.data.facebook.FacebookUserRepository;
import com.dralero.wila.data.lists.Place;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The position shifts of a drag (ListFragment.onItemMove) over the owner's list of four places. */
@RunWith(RobolectricTestRunner.class)
public class ListFragmentTest {

    private ListFragment fragment;
    private ListsWithHeaderAdapter adapter;

    @Before
    public void setUp() {
        TestSession.signIn();
        // Stored positions with a gap and a tie: 0 Ferry Building, 1 Tartine Bakery, 5 and 5.
        FirebaseRepository repository = new FirebaseRepository(new FacebookUserRepository(RuntimeEnvironment.getApplication()));
        for (String name : new String[]{"The Fairmont", "City Lights Books"}) {
            // Both new places share position 5, which is above the seeded 0 and 1.
            Place place = new Place("-Lalex-weekend");
            place.setName(name);
            place.setPosition(5);
            repository.savePlace(place);
        }
        ListActivity activity = Robolectric.buildActivity(ListActivity.class,
                ListActivity.createIntent(RuntimeEnvironment.getApplication(), "-Lalex-weekend")).setup().visible().get();
        TextView owner = activity.findViewById(R.id.owner_text);
        // The owner text fills once the list has loaded, so the fragment and adapter read next
        // hold the four places.
        TestSession.idleUntil(() -> owner.getText().length() > 0);
        fragment = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        adapter = (ListsWithHeaderAdapter) ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter();
    }

    /** Names and positions in the shown order, e.g. "Ferry Building 0". */
    private List<String> shown() {
        List<String> shown = new ArrayList<>();
        // getVisiblePlaces leaves out the header, so the list has four entries.
        for (Place place : adapter.getVisiblePlaces()) {
            shown.add(place.getName() + " " + place.getPosition());
        }
        return shown;
    }

    @Test
    public void movingDownShiftsThePlacesBetweenUp() {
        // Row 1 (position 0) drops onto row 3: it takes position 2, the two places between shift
        // up to 0 and 1, and the last place is renumbered to 3.
        fragment.onItemMove(1, 3);

        assertEquals(Arrays.asList("Tartine Bakery 0", "City Lights Books 1", "Ferry Building 2", "The Fairmont 3"), shown());
    }

    @Test
    public void movingUpShiftsThePlacesBetweenDown() {
        // Row 4, the last place, drops onto row 2: it takes position 1, and the places at 1 and 2
        // shift down to 2 and 3.
        fragment.onItemMove(4, 2);

        assertEquals(Arrays.asList("Ferry Building 0", "The Fairmont 1", "Tartine Bakery 2", "City Lights Books 3"), shown());
    }

    @Test
    public void aDropOnItsOwnSlotOnlyRenumbers() {
        // The order is unchanged, but the tied 5 and 5 become 2 and 3, so renumbering runs even
        // without a move.
        fragment.onItemMove(3, 3);

        assertEquals(Arrays.asList("Ferry Building 0", "Tartine Bakery 1", "City Lights Books 2", "The Fairmont 3"), shown());
    }
}
