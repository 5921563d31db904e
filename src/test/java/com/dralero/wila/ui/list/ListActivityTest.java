/*
 * Exercises ListActivity, and the ListFragment and PlaceFragment it hosts in main_content, under
 * Robolectric after a TestSession sign-in. Each test opens a list through open, which waits until
 * the owner name is filled, then taps menu items, rows and dialogs. It checks both the views and
 * what its own FirebaseRepository reads back from the store. OWN is a list the signed-in user can
 * edit, and FRIENDS is one they cannot. Helpers return the latest dialog, rows by adapter
 * position, the text sent by a share and the messages logged under the Answers tag.
 */
package com.dralero.wila.ui.list;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dralero.wila.R;
import com.dralero.wila.TestSession;
import com.dralero.wila.adapter.PlacePhotoPagerAdapter;
import com.dralero.wila.adapter.touch.ItemTouchCallback;
import com.dralero.wila.data.FirebaseFavoriteRepository;
import com.dralero.wila.data.FirebaseRepository;
import com.dralero.wila.data.facebook.FacebookUserRepository;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.lists.Place;
import com.google.android.gms.location.places.ui.PlaceStandInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11-15: a list as ListActivity opens it, with ListFragment inside, over the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {

    /**
     * Keys of two seeded lists: OWN shows edit controls such as rename, the add button and drag
     * handles, and FRIENDS hides them.
     */
    private static final String OWN = "-Lalex-weekend";
    private static final String FRIENDS = "-Lkim-north-beach";

    private FirebaseRepository repository;
    private ListActivity activity;
    private RecyclerView rows;

    @Before
    public void setUp() {
        // The sign-in runs before each test, and later checks expect new places and lists to carry
        // uid_1001.
        TestSession.signIn();
        // The test keeps its own repository so it reads the store directly, apart from anything
        // the activity shows.
        repository = new FirebaseRepository(new FacebookUserRepository(RuntimeEnvironment.getApplication()));
    }

    private void open(String listId) {
        open(listId, null);
    }

    private void open(String listId, String placeId) {
        // When placeId is null the list itself opens; a place key opens that place under the list,
        // as sharingAPlaceSendsItUnderTheListHead does.
        Intent intent = ListActivity.createIntent(RuntimeEnvironment.getApplication(), listId, placeId);
        activity = Robolectric.buildActivity(ListActivity.class, intent).setup().visible().get();
        TextView owner = activity.findViewById(R.id.owner_text);
        // The owner text is filled only after loading, so waiting for it makes the rows and menu
        // read below reflect the list.
        TestSession.idleUntil(() -> owner.getText().length() > 0);
        rows = activity.findViewById(R.id.recycler_view);
    }

    private MenuItem menu(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void click(int menuId) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(menuId, 0);
        TestSession.idle();
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so this
        // works only for rows that the visible activity has placed on screen.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.title_text)).getText().toString();
    }

    private AlertDialog dialog() {
        // This is the most recently shown dialog, so callers read it only after the tap that opens
        // the one they want.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<String> storedNames(String listId) {
        List<String> names = new ArrayList<>();
        List<Place> places = TestSession.latest(repository.observePlaces(listId));
        // Places come back in store order, so they are sorted with Place's own ordering before
        // names are compared.
        java.util.Collections.sort(places);
        for (Place place : places) {
            names.add(place.getName());
        }
        return names;
    }

    @Test
    public void showsAFriendsListInOrderWithIconsMarksAndBackdrop() {
        open(FRIENDS);

        assertEquals("Books and views", ((CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar)).getTitle());
        assertEquals("Kim Park", ((TextView) activity.findViewById(R.id.owner_text)).getText().toString());
        // Row 0 is a header that shows the list's description, so the two places are rows 1 and 2.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("North Beach on foot", title(0));
        assertEquals("City Lights Books", title(1));
        assertEquals("The Fairmont", title(2));
        // Index 0 of the relative drawables is the start drawable on the title, which must be set.
        assertNotNull(((TextView) row(1).findViewById(R.id.title_text)).getCompoundDrawablesRelative()[0]);
        // The been-to mark is shown on one row and hidden on the other, so it follows each place's
        // own data.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.been_to_check_box).getVisibility());
        assertEquals(View.GONE, row(2).findViewById(R.id.been_to_check_box).getVisibility());
        // A list the viewer cannot edit has no drag handle, no add button and no rename item.
        assertEquals(View.GONE, row(1).findViewById(R.id.drag_handle).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        assertFalse(menu(R.id.item_rename).isVisible());
        PlacePhotoPagerAdapter backdrop = (PlacePhotoPagerAdapter) ((ViewPager) activity.findViewById(R.id.backdrop_pager)).getAdapter();
        assertEquals(2, backdrop.getCount());
        // A photo load that fails leaves no pages of the released photos.
        backdrop.loadPlace("nowhere");
        TestSession.idle();
        assertEquals(0, backdrop.getCount());

        // Discover switches from the rows to the map, and a second tap switches back.
        click(R.id.item_discover);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map).getVisibility());
        assertEquals(View.GONE, rows.getVisibility());
        click(R.id.item_discover);
        assertEquals(View.VISIBLE, rows.getVisibility());
    }

    @Test
    public void aListThatIsNotThereShowsTheErrorAndCloses() {
        // open is not used here because its wait for the owner text would never be met for a
        // missing list.
        activity = Robolectric.buildActivity(ListActivity.class,
                ListActivity.createIntent(RuntimeEnvironment.getApplication(), "-Lnone")).setup().get();
        TestSession.idle();

        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The activity finishes without setting a result intent.
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void ownerRenamesAndDescribesTheList() {
        open(OWN);
        assertTrue(menu(R.id.item_rename).isVisible());

        click(R.id.item_rename);
        ((EditText) dialog().findViewById(R.id.edit_text)).setText("Long weekend");
        // The rename dialog sets the title, and tapping row 0, the header, opens the same
        // edit_text dialog for the description.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSession.idle();
        row(0).performClick();
        TestSession.idle();
        ((EditText) dialog().findViewById(R.id.edit_text)).setText("Food first");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSession.idle();

        // getList is turned into an Observable so TestSession.latest can read it like the place
        // streams.
        MeanderList stored = TestSession.latest(repository.getList(OWN).toObservable());
        assertEquals("Long weekend", stored.getTitle());
        assertEquals("Food first", stored.getDescription());
        assertEquals("Long weekend", ((CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar)).getTitle());
        assertEquals("Food first", title(0));
    }

    @Test
    public void deletingTheListFinishesWithTheListAndItsPlaces() {
        open(OWN);

        // No confirmation dialog is answered, so the single idle in click must cover both the
        // store removal and the finish.
        click(R.id.item_delete);

        assertNull(TestSession.latest(repository.getList(OWN).toObservable()));
        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        // The result code is RESULT_CANCELED, yet the result intent carries the deleted list under
        // deleted_list and its two places under deleted_places.
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        MeanderList deleted = shadow.getResultIntent().getParcelableExtra("deleted_list");
        assertEquals(OWN, deleted.getKey());
        assertEquals(2, shadow.getResultIntent().getParcelableArrayListExtra("deleted_places").size());
    }

    @Test
    public void draggingARowSavesTheNewOrder() {
        open(OWN);
        // Building the callback over the fragment drives the same onMove and clearView path that a
        // drag takes, without touch events.
        ItemTouchCallback callback = new ItemTouchCallback(
                (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content));
        RecyclerView.ViewHolder ferry = rows.findViewHolderForAdapterPosition(1);
        assertEquals(View.VISIBLE, ferry.itemView.findViewById(R.id.drag_handle).getVisibility());

        // A move onto position 0, the header, is refused, while a move to 2 is accepted; clearView
        // then saves the new order.
        assertFalse(callback.onMove(rows, ferry, rows.findViewHolderForAdapterPosition(0)));
        assertTrue(callback.onMove(rows, ferry, rows.findViewHolderForAdapterPosition(2)));
        callback.clearView(rows, ferry);
        TestSession.idle();

        // The stored order now has the two places swapped, and row 1 shows the one that used to be
        // second.
        assertEquals(java.util.Arrays.asList("Tartine Bakery", "Ferry Building"), storedNames(OWN));
        assertEquals("Tartine Bakery", title(1));
    }

    @Test
    public void categoryFilterShowsOnlyThatCategory() {
        open(OWN);

        click(R.id.item_filter);
        AlertDialog filter = dialog();
        String[] shown = new String[filter.getListView().getAdapter().getCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = filter.getListView().getAdapter().getItem(i).toString();
        }
        // The index of Dining is looked up among the shown entries rather than fixed, so the test
        // does not depend on the order of categories.
        filter.getListView().performItemClick(null, java.util.Arrays.asList(shown).indexOf("Dining"), 0);
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSession.idle();

        // With the filter on, only the header and the one dining place remain, and the drag handle
        // is hidden even on an own list.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Tartine Bakery", title(1));
        assertEquals(View.GONE, row(1).findViewById(R.id.drag_handle).getVisibility());
    }

    @Test
    public void theButtonAddsAPickedPlaceToTheList() {
        // Before the list has arrived the button starts nothing.
        ListActivity early = Robolectric.buildActivity(ListActivity.class,
                ListActivity.createIntent(RuntimeEnvironment.getApplication(), OWN)).create().start().get();
        early.findViewById(R.id.fab).performClick();
        // Nothing is started for a result because the list has not loaded yet.
        assertNull(shadowOf(early).getNextStartedActivityForResult());

        open(OWN);

        activity.findViewById(R.id.fab).performClick();
        // The add button starts PlaceStandInActivity for a result, and receiveResult feeds back
        // the chosen place id as that activity would.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PlaceStandInActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(PlaceStandInActivity.EXTRA_PLACE_ID, "city_lights"));
        TestSession.idle();

        List<Place> places = TestSession.latest(repository.observePlaces(OWN));
        Place added = null;
        // The whole list is scanned because the order of the observed places is not asserted.
        for (Place place : places) {
            if ("city_lights".equals(place.getPlaceId())) {
                added = place;
            }
        }
        // The new place takes its name and category from the picked place's details and carries
        // the signed-in uid, and main_content then holds a PlaceFragment.
        assertEquals("City Lights Books", added.getName());
        assertEquals(Place.CATEGORY_SHOPPING, added.getCategory());
        assertEquals("uid_1001", added.getUid());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof PlaceFragment);
        assertTrue(answers().contains("create_place"));
    }

    @Test
    public void favouriteFollowsTheStore() {
        open(FRIENDS);
        // A separate favourite repository over the same repository reads the flag straight from
        // the store.
        FirebaseFavoriteRepository favorites = new FirebaseFavoriteRepository(repository, null);
        // FRIENDS starts as a favourite in the seeded data.
        assertTrue(menu(R.id.item_favorite).isChecked());

        click(R.id.item_favorite);
        // Unfavouriting removes the entry, so observeFavorite yields null rather than FALSE;
        // favouriting again stores TRUE.
        assertNull(TestSession.latest(favorites.observeFavorite(FRIENDS)));
        assertFalse(menu(R.id.item_favorite).isChecked());

        click(R.id.item_favorite);
        assertEquals(Boolean.TRUE, TestSession.latest(favorites.observeFavorite(FRIENDS)));
        assertTrue(menu(R.id.item_favorite).isChecked());
        assertTrue(answers().contains("favorite_list"));
    }

    private static String answers() {
        StringBuilder events = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
            // Messages are joined with newlines so a contains check finds an event name anywhere
            // in the log.
            events.append(item.msg).append('\n');
        }
        return events.toString();
    }

    /** Long-press the first place, tap the second, then "add to list". */
    private void selectBothAndAddToList() {
        row(1).performLongClick();
        TestSession.idle();
        row(2).performClick();
        // add to list is tapped as a view in the activity, not through the toolbar menu helper.
        activity.findViewById(R.id.item_add_to_list).performClick();
        TestSession.idle();
    }

    private View dialogRow(String text) {
        RecyclerView lists = dialog().findViewById(R.id.recycler_view);
        // Only laid-out children are searched, so a row scrolled out of the dialog's list would
        // not be found.
        for (int i = 0; i < lists.getChildCount(); i++) {
            TextView row = lists.getChildAt(i).findViewById(R.id.title_text);
            if (text.contentEquals(row.getText())) {
                return row;
            }
        }
        // The failure names the missing row text.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void selectedPlacesAreCopiedToAnotherList() {
        open(FRIENDS);

        selectBothAndAddToList();
        // Picking an existing list copies both selected places into it.
        dialogRow("Weekend in SF").performClick();
        TestSession.idle();

        // The copies come unplaced (position -1), so they sort first.
        assertEquals(java.util.Arrays.asList("City Lights Books", "The Fairmont", "Ferry Building", "Tartine Bakery"),
                storedNames(OWN));
        assertEquals("2 places added to Weekend in SF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectedPlacesStartANewListFromThePicker() {
        open(FRIENDS);

        selectBothAndAddToList();
        // The new-list row starts the place picker; the picked place names the new list, and the
        // two selected places are copied into it.
        dialogRow(activity.getString(R.string.new_list)).performClick();
        TestSession.idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(PlaceStandInActivity.EXTRA_PLACE_ID, "oakland"));
        TestSession.idle();

        List<MeanderList> lists = TestSession.latest(repository.observeLists("uid_1001"));
        // The order of observeLists is not fixed, so the created list is picked by title from the
        // first two.
        MeanderList created = lists.get(0).getTitle().equals("Oakland") ? lists.get(0) : lists.get(1);
        assertEquals("Oakland", created.getTitle());
        assertEquals(java.util.Arrays.asList("City Lights Books", "The Fairmont"), storedNames(created.getKey()));
        assertEquals("2 places added to Oakland", ShadowToast.getTextOfLatestToast());
    }

    /** The text of the ACTION_SEND that the share chooser was started with. */
    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so each share can be read only
        // once.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharingAListSendsTheLinkAndThePlaces() {
        open(FRIENDS);

        click(R.id.item_share);

        String text = sharedText();
        assertTrue(text, text.startsWith("Books and views\nNorth Beach on foot\nA list by Kim Park\n"
                + "wila://open?$canonical_identifier=" + FRIENDS));
        assertTrue(text, text.contains("\n\nCity Lights Books\nPoetry room upstairs\nShopping\n"));
        assertTrue(text, text.endsWith("\n\nThe Fairmont\nTea in the lobby\nLodging\n"
                + "https://maps.google.com/?q=37.7924,-122.4102(The%20Fairmont)"));
    }

    @Test
    public void sharingAPlaceSendsItUnderTheListHead() {
        open(FRIENDS, "-Lkim-citylights");

        click(R.id.item_share);

        // From a place, the text is the list head and link, here checked in full including its
        // $desktop_url parameter, followed by that one place only.
        assertEquals("Books and views\nNorth Beach on foot\nA list by Kim Park\n"
                + "wila://open?$canonical_identifier=" + FRIENDS + "&$desktop_url=https%3A%2F%2Fapp.example\n\n"
                + "City Lights Books\nPoetry room upstairs\nShopping\n"
                + "https://maps.google.com/?q=37.7976,-122.4066(City%20Lights%20Books)", sharedText());
        assertTrue(answers().contains("share_list"));
    }
}
