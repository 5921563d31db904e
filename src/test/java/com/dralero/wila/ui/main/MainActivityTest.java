package com.dralero.wila.ui.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dralero.wila.R;
import com.dralero.wila.TestSession;
import com.dralero.wila.data.FirebaseRepository;
import com.dralero.wila.data.facebook.FacebookUserRepository;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.lists.Place;
import com.dralero.wila.ui.CreateListOnboardingActivity;
import com.dralero.wila.ui.list.ListActivity;
import com.dralero.wila.util.OnboardingPrefs;
import com.google.android.gms.location.places.ui.PlaceStandInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private FirebaseRepository repository;

    @Before
    public void setUp() {
        TestSession.signIn();
        repository = new FirebaseRepository(new FacebookUserRepository(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void fabPlaceGoesIntoANewListThatOpens() {
        MainActivity activity = TestSession.startMain();
        pickPlaceWithFab(activity, "Tartine Bakery");
        tapDialogRow("New list");

        List<MeanderList> lists = TestSession.latest(repository.observeLists("uid_1001"));
        Collections.sort(lists);
        assertEquals(2, lists.size());
        MeanderList created = lists.get(0);
        assertEquals("Tartine Bakery", created.getTitle());
        assertEquals("tartine", created.getPlaceId());
        List<Place> places = TestSession.latest(repository.observePlaces(created.getKey()));
        assertEquals(1, places.size());
        assertEquals("Tartine Bakery", places.get(0).getName());
        assertEquals(Place.CATEGORY_DINING, places.get(0).getCategory());
        assertOpened(activity, created.getKey());
        assertTrue(TestSession.answers().contains("create_list {location=tartine, origin=FAB}"));
        assertTrue(TestSession.answers().contains("create_place {location=tartine, origin=MAIN_FAB}"));
    }

    @Test
    public void fabPlaceGoesIntoAPickedList() {
        MainActivity activity = TestSession.startMain();
        pickPlaceWithFab(activity, "City Lights Books");
        tapDialogRow("Weekend in SF");

        assertEquals(1, TestSession.latest(repository.observeLists("uid_1001")).size());
        List<String> names = new ArrayList<>();
        for (Place place : TestSession.latest(repository.observePlaces("-Lalex-weekend"))) {
            names.add(place.getName());
        }
        assertEquals(3, names.size());
        assertTrue(names.contains("City Lights Books"));
        assertOpened(activity, "-Lalex-weekend");
    }

    @Test
    public void createListPromptShowsOnlyOnFirstStart() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent prompt = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(CreateListOnboardingActivity.class.getName(), prompt.getComponent().getClassName());
        assertTrue(OnboardingPrefs.wasCreateListShown(RuntimeEnvironment.getApplication()));
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity());
    }

    @Test
    public void deletedListResultOffersUndoThatSavesItBack() {
        MainActivity activity = TestSession.startMain();
        MeanderList list = TestSession.latest(repository.observeList("-Lalex-weekend"));
        ArrayList<Place> places = new ArrayList<>(TestSession.latest(repository.observePlaces("-Lalex-weekend")));
        repository.deleteList(list);
        TestSession.idle();
        assertEquals(0, TestSession.latest(repository.observeLists("uid_1001")).size());

        Intent data = new Intent().putExtra("deleted_list", list).putParcelableArrayListExtra("deleted_places", places);
        activity.onActivityResult(100, Activity.RESULT_CANCELED, data);
        TestSession.idle();

        View coordinator = activity.findViewById(R.id.coordinator_layout);
        TextView message = coordinator.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Weekend in SF deleted", message.getText().toString());
        coordinator.findViewById(android.support.design.R.id.snackbar_action).performClick();
        TestSession.idle();

        assertEquals("Weekend in SF", TestSession.latest(repository.observeLists("uid_1001")).get(0).getTitle());
        assertEquals(2, TestSession.latest(repository.observePlaces("-Lalex-weekend")).size());
    }

    /** Taps the main button, picks the place in the places stand-in and hands its result back. */
    private static void pickPlaceWithFab(MainActivity activity, String placeName) {
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(PlaceStandInActivity.class.getName(), request.intent.getComponent().getClassName());

        PlaceStandInActivity picker = Robolectric.buildActivity(PlaceStandInActivity.class, request.intent).setup().get();
        ViewGroup search = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) search.getChildAt(0)).setText(placeName);
        ((ListView) search.getChildAt(1)).performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        shadow.receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestSession.idle();
    }

    /** Taps the add-to-list dialog's row with this title. */
    private static void tapDialogRow(String title) {
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        TestSession.idleUntil(() -> TestSession.texts(rows).contains(title));
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = rows.getChildAt(i).findViewById(R.id.title_text);
            if (row.getText().toString().equals(title)) {
                row.performClick();
            }
        }
        TestSession.idle();
    }

    private static void assertOpened(MainActivity activity, String listKey) {
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(listKey, opened.getStringExtra("com.dralero.wila.list_id"));
    }
}
