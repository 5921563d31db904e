/*
 * Opens ListActivity on a single place and exercises the place view it shows. The tests cover a
 * friend's place in read-only form, the owner's edits, delete with undo, copying into an existing
 * or a new list, and two failure cases. Actions go through onMenuItemSelected with a RoboMenuItem
 * and through the latest dialog. Results are read back from the store with TestSession.await.
 * findText walks the view tree to reach snackbar text and dialog rows by their exact text.
 */
package com.dralero.wila.ui.list;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.dralero.wila.R;
import com.dralero.wila.TestSession;
import com.dralero.wila.data.FirebaseRepository;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.lists.Place;
import com.google.android.gms.location.places.ui.PlaceStandInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaceFragmentTest {

    private ListActivity activity;
    /**
     * This repository reads and writes the store directly, apart from the activity's own.
     */
    private final FirebaseRepository store = new FirebaseRepository(null);

    @Before
    public void setUp() {
        TestSession.signIn();
    }

    private ListActivity open(String listId, String placeId) {
        activity = Robolectric.buildActivity(ListActivity.class,
                ListActivity.createIntent(RuntimeEnvironment.getApplication(), listId, placeId)).setup().get();
        // open idles only once, so tests that need loaded views add an idleUntil on a field that
        // fills late.
        TestSession.idle();
        return activity;
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private void menu(int itemId) {
        // The handler is reached by item id without going through the toolbar's menu.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(itemId));
        TestSession.idle();
    }

    private void enterText(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSession.idle();
    }

    /**
     * A depth-first search that returns the first TextView whose whole text equals the argument,
     * or null when none does.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void friendsPlaceShowsItsDetailsAndOpensInMaps() {
        open("-Lkim-north-beach", "-Lkim-citylights");
        // The owner name is filled only once the list has loaded.
        TestSession.idleUntil(() -> "Kim Park".equals(text(R.id.owner_text).getText().toString()));

        assertEquals("Books and views", text(R.id.list_text).getText().toString());
        // name_text shows the place's description in quotes.
        assertEquals("\"Poetry room upstairs\"", text(R.id.name_text).getText().toString());
        // A non-owner sees the been-to state as text instead of a check box, and the category is
        // not clickable.
        assertEquals(View.VISIBLE, text(R.id.been_to_text).getVisibility());
        assertEquals(View.GONE, text(R.id.been_to_check_box).getVisibility());
        assertEquals("Shopping", text(R.id.category_text).getText().toString());
        assertFalse(text(R.id.category_text).isClickable());
        assertEquals("4.8 / 5.0", text(R.id.rating_text).getText().toString());
        assertEquals("261 Columbus Ave\nSan Francisco\nCA 94133\nUSA", text(R.id.address_text).getText().toString());
        assertEquals("https://citylights.com/", text(R.id.website_text).getText().toString());
        assertEquals("Listing by Meander contributors", text(R.id.attributions_text).getText().toString());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.item_delete).isVisible());

        // Tapping the address starts ACTION_VIEW on a geo: URI of the coordinates, labelled with
        // the URL-encoded name.
        text(R.id.address_text).performClick();
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("geo:37.7976,-122.4066?q=37.7976,-122.4066(City%20Lights%20Books)", maps.getDataString());
    }

    @Test
    public void ownerRenamesDescribesCategorisesAndMarksThePlace() {
        open("-Lalex-weekend", "-Lalex-tartine");
        TestSession.idleUntil(() -> text(R.id.been_to_check_box).getVisibility() == View.VISIBLE);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.item_rename).isVisible());
        CollapsingToolbarLayout title = activity.findViewById(R.id.collapsing_toolbar);

        // Each edit waits for the place to come back, so the next one starts from it.
        menu(R.id.item_rename);
        enterText("Tartine");
        TestSession.idleUntil(() -> "Tartine".equals(String.valueOf(title.getTitle())));
        text(R.id.name_text).performClick();
        TestSession.idle();
        enterText("Morning bun");
        TestSession.idleUntil(() -> "\"Morning bun\"".equals(text(R.id.name_text).getText().toString()));
        text(R.id.category_text).performClick();
        TestSession.idle();
        AlertDialog categories = (AlertDialog) ShadowDialog.getLatestDialog();
        // The category dialog lists Attraction first, and tapping index 0 picks it without a
        // confirm button.
        assertEquals("Attraction", categories.getListView().getAdapter().getItem(0));
        categories.getListView().performItemClick(null, 0, 0);
        TestSession.idleUntil(() -> "Attraction".equals(text(R.id.category_text).getText().toString()));
        // The store is read right after this tap with no idle, and its been-to is expected to be
        // false.
        text(R.id.been_to_check_box).performClick();

        Place saved = TestSession.await(store.getPlace("-Lalex-tartine"));
        assertFalse(saved.isBeenTo());
        assertEquals("Tartine", saved.getName());
        assertEquals("Morning bun", saved.getDescription());
        assertEquals(Place.CATEGORY_ATTRACTION, saved.getCategory());
    }

    @Test
    public void ownerDeletesThePlaceAndUndoesIt() {
        open("-Lalex-weekend", "-Lalex-tartine");
        TestSession.idleUntil(() -> text(R.id.been_to_check_box).getVisibility() == View.VISIBLE);

        menu(R.id.item_delete);
        // Deleting removes the place from the store and returns to the ListFragment; the
        // snackbar's message and Undo are found by text in the coordinator layout.
        assertNull(TestSession.await(store.getPlace("-Lalex-tartine")));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof ListFragment);
        View undo = findText(activity.findViewById(R.id.coordinator_layout), "Undo");
        assertTrue(findText(activity.findViewById(R.id.coordinator_layout), "Tartine Bakery deleted") != null);

        // Undo writes the place back under the same key and list.
        undo.performClick();
        TestSession.idle();
        Place restored = TestSession.await(store.getPlace("-Lalex-tartine"));
        assertEquals("Tartine Bakery", restored.getName());
        assertEquals("-Lalex-weekend", restored.getListKey());
    }

    @Test
    public void ownerAddsThePlaceToAListAndToANewOne() {
        open("-Lalex-weekend", "-Lalex-tartine");
        TestSession.idleUntil(() -> text(R.id.been_to_check_box).getVisibility() == View.VISIBLE);

        menu(R.id.item_add_to_list);
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        findText(rows, "Weekend in SF").performClick();
        TestSession.idle();
        assertEquals("Added to Weekend in SF", ShadowToast.getTextOfLatestToast());
        // The owner's list held two places, and adding this one to its own list makes a third.
        assertEquals(3, TestSession.await(store.observePlaces("-Lalex-weekend").firstElement()).size());

        menu(R.id.item_add_to_list);
        rows = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        findText(rows, "New list").performClick();
        TestSession.idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(PlaceStandInActivity.EXTRA_PLACE_ID, "oakland"));
        TestSession.idle();

        assertEquals("Added to Oakland", ShadowToast.getTextOfLatestToast());
        // The logged create_list event records the picked place id and the CREATE_PLACE origin.
        assertTrue(ShadowLog.getLogsForTag("Answers").stream()
                .anyMatch(item -> item.msg.equals("create_list {location=oakland, origin=CREATE_PLACE}")));
        List<MeanderList> lists = TestSession.await(store.observeLists("uid_1001").firstElement());
        MeanderList created = lists.get(0).getTitle().equals("Oakland") ? lists.get(0) : lists.get(1);
        // The new list records the picked place id, and its only place is a copy of this one under
        // the signed-in uid.
        assertEquals("oakland", created.getPlaceId());
        Place copy = TestSession.await(store.observePlaces(created.getKey()).firstElement()).get(0);
        assertEquals("Tartine Bakery", copy.getName());
        assertEquals("uid_1001", copy.getUid());
    }

    @Test
    public void aPlaceWhoseDetailsFailStillShowsItsOwnFields() {
        // The place id is changed before opening so that loading the details fails and the view
        // must fall back on stored fields.
        Place tartine = TestSession.await(store.getPlace("-Lalex-tartine"));
        tartine.setPlaceId("closed_down");
        store.savePlace(tartine);
        open("-Lalex-weekend", "-Lalex-tartine");
        TestSession.idleUntil(() -> text(R.id.been_to_check_box).getVisibility() == View.VISIBLE);

        // The category comes from the stored field, the address stays empty and the activity does
        // not close.
        assertEquals("Dining", text(R.id.category_text).getText().toString());
        assertEquals("", text(R.id.address_text).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPlaceThatIsGoneShowsTheErrorAndCloses() {
        // A missing place key ends in the error toast and finishing, so open's single idle is
        // enough here.
        open("-Lalex-weekend", "-Lnothing");

        assertEquals("Something went wrong.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
