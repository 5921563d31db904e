/*
 * Shows one saved place from a list and, when the signed-in user owns it, lets them edit its name,
 * description, category and been-to flag, writing each edit back through the repository.
 * onResume() subscribes to two streams: the place paired with its owner's profile, and the list
 * the place belongs to. onPause() disposes both subscriptions. Each emission stores its value in a
 * field and calls updateViews(), which rebuilds the views from place, list and ownerProfile and
 * switches between owner and viewer modes. A loaded place also starts a Places lookup that fills
 * in rating, address, website and attributions. The options menu and child dialogs call back into
 * the fragment to rename, delete, share or copy the place into another list.
 */
package com.dralero.wila.ui.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dralero.wila.MeanderApplication;
import com.dralero.wila.R;
import com.dralero.wila.analytics.CrashlyticsTracker;
import com.dralero.wila.analytics.Tracker;
import com.dralero.wila.data.BranchLinks;
import com.dralero.wila.data.FirebaseRepository;
import com.dralero.wila.data.Repository;
import com.dralero.wila.data.facebook.FacebookUser;
import com.dralero.wila.data.facebook.FacebookUserRepository;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.data.lists.Place;
import com.dralero.wila.util.PlaceUtils;
import com.dralero.wila.util.ShareUtils;
import com.dralero.wila.util.TintHelper;
import com.dralero.wila.util.image.PicassoHolder;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

import io.reactivex.Observer;

import java.util.Locale;

/**
 * Acts as the listener for its own views, for the three child dialogs and for the place stream, so
 * each of these callbacks changes the same fields directly.
 */
public class PlaceFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        AddToListDialogFragment.OnListPickedListener, CategoryPickerDialogFragment.OnCategoryChosenListener,
        TextInputDialogFragment.OnTextEnteredListener, Observer<Pair<Place, FacebookUser>> {

    /**
     * Argument keys written by newInstance() and read back in onCreateView().
     */
    private static final String KEY_LIST_ID = "list_id";
    private static final String KEY_PLACE_ID = "place_id";
    /**
     * Tags for the child dialogs; onTextEntered() compares the tag to decide whether the entered
     * text replaces the name or the description.
     */
    private static final String TITLE_DIALOG = "title_dialog";
    private static final String DESC_DIALOG = "description_dialog";
    private static final String CATEGORY_DIALOG = "category_dialog";

    private TextView ownerText;

    private TextView descriptionText;

    private TextView listText;

    private CheckBox beenToCheckBox;

    private TextView beenToText;

    private TextView categoryText;

    private TextView ratingText;

    private TextView addressText;

    private TextView websiteText;

    private TextView attributionsText;

    /**
     * Created in onCreate(); fetchPlaceDetails() uses it to look up the place by its Places id.
     */
    private com.google.android.gms.location.places.GeoDataClient placesClient;

    private io.reactivex.disposables.Disposable placeDisposable;

    private io.reactivex.disposables.Disposable listDisposable;

    private Tracker tracker;

    private String listId;

    /**
     * Repository key passed to observePlace(); the Places lookup uses place.getPlaceId() instead.
     */
    private String placeKey;

    /**
     * Set by bindPlaceDetails() and null until a Places lookup succeeds; openPlaceInMaps() passes
     * it on as it stands.
     */
    private PlaceUtils.PlaceInfo placeInfo;

    private Repository repository;

    /**
     * The place shown; null before the first emission and again after onComplete() reports a
     * removal. isOwner() and updateViews() both accept null here.
     */
    private Place place;

    private MeanderList list;

    /**
     * Owner profile from the same emission as the place; it can be null, which updateViews() and
     * sharePlace() check before use.
     */
    private FacebookUser ownerProfile;

    /**
     * Kept in a field rather than created per load, because Picasso holds only a weak reference to
     * a Target, so a local one could be collected before the bitmap arrives.
     */
    private final Target avatarTarget = new PlaceAvatarTarget();

    /**
     * Turns the loaded owner avatar into a circular icon drawn at the start of ownerText.
     */
    private class PlaceAvatarTarget implements Target {

        @Override
        public void onPrepareLoad(Drawable placeHolder) {
            // ignore
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The bitmap is scaled to the square thumbnail size first so the circular drawable is
            // cut from an evenly sized image; false turns off filtering while scaling.
            final int dimen = ownerText.getResources().getDimensionPixelOffset(R.dimen.avatar_thumb_dimen);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, dimen, dimen, false);
            android.support.v4.graphics.drawable.RoundedBitmapDrawable roundedDrawable =
                    android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory.create(ownerText.getResources(), scaledBitmap);
            roundedDrawable.setCircular(true);
            ownerText.setCompoundDrawablesRelativeWithIntrinsicBounds(roundedDrawable, null, null, null);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // Clears any earlier avatar so a failed load leaves no stale image beside the owner's
            // name.
            ownerText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * Receives the list stream; the fragment's own Observer implementation handles the place
     * stream.
     */
    private Observer<MeanderList> placeListObserver = new PlaceObserver();

    private class PlaceObserver implements Observer<MeanderList> {
        @Override
        public void onSubscribe(io.reactivex.disposables.Disposable d) {
            listDisposable = d;
        }

        @Override
        public void onNext(MeanderList meanderList) {
            onListLoaded(meanderList);
        }

        /**
         * Stores the list and redraws, which sets the list title and its tinted icon.
         */
        public void onListLoaded(MeanderList list) {
            PlaceFragment.this.list = list;
            updateViews();
        }

        @Override
        public void onError(Throwable e) {
            // Errors are only logged; the last list shown stays on screen.
            timber.log.Timber.e(e);
            MeanderApplication.logException(e);
        }

        @Override
        public void onComplete() {
            // Ignore
        }
    }

    /**
     * The ids go into the arguments bundle rather than a constructor, because the system keeps
     * arguments when it recreates a fragment.
     */
    public static PlaceFragment newInstance(String listId, String placeKey) {
        Bundle args = new Bundle();
        args.putString(KEY_LIST_ID, listId);
        args.putString(KEY_PLACE_ID, placeKey);
        PlaceFragment frag = new PlaceFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu() and onPrepareOptionsMenu() are not called for this
        // fragment.
        setHasOptionsMenu(true);
        tracker = new CrashlyticsTracker();
        Context context = getContext();
        FacebookUserRepository facebookRepository = new FacebookUserRepository(context);
        // One repository per fragment instance, used by all the reads and writes below.
        repository = new FirebaseRepository(facebookRepository);
        placesClient = Places.getGeoDataClient(context, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_place, container, false);

        ownerText = v.findViewById(R.id.owner_text);
        descriptionText = v.findViewById(R.id.name_text);
        // Set here and again in updateViews(), which removes the listener when the current user
        // does not own the place.
        descriptionText.setOnClickListener(this);

        listText = v.findViewById(R.id.list_text);

        beenToCheckBox = v.findViewById(R.id.been_to_check_box);

        beenToText = v.findViewById(R.id.been_to_text);

        categoryText = v.findViewById(R.id.category_text);
        categoryText.setOnClickListener(this);

        ratingText = v.findViewById(R.id.rating_text);

        addressText = v.findViewById(R.id.address_text);
        // The pin icon takes the address text colour so the two match under any theme.
        int tintColor = addressText.getCurrentTextColor();
        Drawable tintedPinIcon = TintHelper.tintDrawable(addressText.getContext(), R.drawable.ic_map, tintColor);
        addressText.setCompoundDrawablesRelativeWithIntrinsicBounds(tintedPinIcon, null, null, null);
        addressText.setOnClickListener(this);

        websiteText = v.findViewById(R.id.website_text);

        attributionsText = v.findViewById(R.id.attributions_text);

        // The ids are read here, before onResume() subscribes with them.
        listId = getArguments().getString(KEY_LIST_ID);
        placeKey = getArguments().getString(KEY_PLACE_ID);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Progress shows only while no place is held; after a pause the place is kept, so
        // returning shows none.
        if (getActivity() instanceof ListFragmentHost) {
            ((ListFragmentHost) getActivity()).setProgressVisible(place == null);
        }
        // Draws the current, possibly empty, state before the streams emit again; this also sets
        // the listeners for owner or viewer mode.
        updateViews();
        // These subscribe every time onResume() runs. Their disposables arrive through the
        // onSubscribe(Disposable) callbacks and are disposed in onPause().
        repository.attachUserToPlaces(repository.observePlace(placeKey))
                .subscribe(this);
        // The list stream goes to placeListObserver, whose onSubscribe stores listDisposable.
        repository.observeList(listId)
                .subscribe(placeListObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both fields stay null until a subscription hands over its disposable, so onPause() can
        // run before either is set.
        if (placeDisposable != null) {
            placeDisposable.dispose();
        }
        if (listDisposable != null) {
            listDisposable.dispose();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.toolbar_place, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // isOwner() is false while place is null, so rename and delete stay hidden until the place
        // loads; updateViews() and onPlaceLoaded() invalidate the menu so that this runs again.
        if (isOwner()) {
            menu.findItem(R.id.item_rename).setVisible(true);
            menu.findItem(R.id.item_delete).setVisible(true);
        } else {
            menu.findItem(R.id.item_rename).setVisible(false);
            menu.findItem(R.id.item_delete).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the click; other items go to the superclass.
        switch (item.getItemId()) {
            case R.id.item_add_to_list:
                addToList();
                return true;
            case R.id.item_rename:
                showRenameDialog();
                return true;
            case R.id.item_delete:
                deletePlace();
                return true;
            case R.id.item_share:
                sharePlace();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the autocomplete request is handled, and any result other than OK or RESULT_ERROR,
        // such as a cancel, does nothing.
        switch (requestCode) {
            case ListFragment.REQUEST_CODE_PLACE_AUTOCOMPLETE: // place picker
                if (resultCode == Activity.RESULT_OK) {
                    // This local hides the place field; it holds the picked Places result, which
                    // createListFromPlace() turns into a new list.
                    com.google.android.gms.location.places.Place place =
                            com.google.android.gms.location.places.ui.PlaceAutocomplete.getPlace(getContext(), data);
                    createListFromPlace(place);
                } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) { // place picker error
                    Status status = com.google.android.gms.location.places.ui.PlaceAutocomplete.getStatus(getContext(), data);
                    timber.log.Timber.e(status.getStatusMessage());
                    // The status message is logged locally and reported as a wrapped exception
                    // before the user sees a short error toast.
                    MeanderApplication.logError(status.getStatusMessage(), new RuntimeException(status.getStatusMessage()));
                    Toast.makeText(getContext(), R.string.error_google, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only views whose listener is set reach here; in viewer mode updateViews() removes it
        // from the description and category, leaving only the address.
        int id = v.getId();
        switch (id) {
            case R.id.category_text:
                showCategoryDialog();
                break;
            case R.id.name_text:
                showDescriptionDialog();
                break;
            case R.id.address_text:
                openPlaceInMaps();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Been-to checkbox toggled; save the place.
        place.setBeenTo(isChecked);
        // The change is written straight through the repository; the views are not redrawn here.
        repository.savePlace(place);
    }

    @Override
    public void onTextEntered(String text, String tag) {
        // TITLE_DIALOG replaces the name and DESC_DIALOG the description; text from a dialog with
        // any other tag is dropped.
        if (TITLE_DIALOG.equals(tag)) {
            place.setName(text);
            repository.savePlace(place);
        } else if (DESC_DIALOG.equals(tag)) {
            place.setDescription(text);
            repository.savePlace(place);
        }
    }

    @Override
    public void onCategoryChosen(int category, String tag) {
        // The tag is not checked; showCategoryDialog() is the only method here that opens a
        // category picker.
        place.setCategory(category);
        repository.savePlace(place);
    }

    private void showRenameDialog() {
        // Shown through the child fragment manager under TITLE_DIALOG, so the entered text comes
        // back to onTextEntered() with that tag.
        TextInputDialogFragment.newInstance(getString(R.string.title), place.getName(), null, false)
                               .show(getChildFragmentManager(), TITLE_DIALOG);
    }

    private void showDescriptionDialog() {
        // Shown under DESC_DIALOG so onTextEntered() writes the result to the description.
        TextInputDialogFragment.newInstance(getString(R.string.description), place.getDescription(), null, true)
                .show(getChildFragmentManager(), DESC_DIALOG);
    }

    private void showCategoryDialog() {
        new CategoryPickerDialogFragment().show(getChildFragmentManager(), CATEGORY_DIALOG);
    }

    private void openPlaceInMaps() {
        // placeInfo stays null until bindPlaceDetails() has run.
        PlaceUtils.openInMaps(getActivity(), placeInfo);
    }

    private void deletePlace() {
        // Only the repository call happens here; onComplete() handles a place that then ends its
        // stream.
        repository.deletePlace(place);
    }

    private boolean isOwner() {
        String currentUserUid = repository.getUid();
        // Needs both a loaded place and a signed-in user whose uid equals the place's uid; a null
        // for either gives false.
        return place != null && currentUserUid != null && currentUserUid.equals(place.getUid());
    }

    /**
     * Wraps a non-empty description in double quotes, so Nice view becomes "Nice view"; a null or
     * empty description is returned unchanged.
     */
    private static String formatDescription(Place place) {
        String descriptionText = place.getDescription();
        if (!TextUtils.isEmpty(descriptionText)) {
            descriptionText = "\"" + descriptionText + "\"";
        }
        return descriptionText;
    }

    private void updateViews() {
        // Both values fall back when place is null: no category string and an unchecked flag.
        String categoryString = place == null ? null : place.getCategoryString(getContext());
        boolean beenTo = place != null && place.isBeenTo();

        // Any listener set by an earlier owner-mode call is still attached at this point, so it is
        // notified if the checked value changes.
        beenToCheckBox.setChecked(beenTo);
        // The read-only been-to label shows only to viewers and only when the flag is set; owners
        // get the checkbox instead.
        beenToText.setVisibility(!isOwner() && beenTo ? View.VISIBLE : View.GONE);

        // Without a profile the owner text and avatar keep whatever they showed before.
        if (ownerProfile != null) {
            ownerText.setText(ownerProfile.name);

            if (!TextUtils.isEmpty(ownerProfile.pictureUrl)) {
                PicassoHolder.getPicasso()
                             .load(ownerProfile.pictureUrl)
                             .into(avatarTarget);
            }
        }

        if (list != null) {
            listText.setText(list.getTitle());

            int tint = listText.getCurrentTextColor();
            Drawable tintedListIcon = TintHelper.tintDrawable(listText.getContext(), R.drawable.ic_format_list_bulleted, tint);
            listText.setCompoundDrawablesRelativeWithIntrinsicBounds(tintedListIcon, null, null, null);
        }

        if (isOwner()) {
            // Owner mode turns links off so a tap opens the editor instead of following a link,
            // and shows the edit prompt when there is no description.
            descriptionText.setAutoLinkMask(0);
            descriptionText.setText(place != null && !TextUtils.isEmpty(place.getDescription())
                    ? formatDescription(place) : getString(R.string.edit_description));
            descriptionText.setOnClickListener(this);
            descriptionText.setClickable(true);
            descriptionText.setVisibility(View.VISIBLE);

            int tintColor = descriptionText.getCurrentTextColor();
            Drawable tintedEditIcon = TintHelper.tintDrawable(descriptionText.getContext(), R.drawable.ic_create, tintColor);
            descriptionText.setCompoundDrawablesRelativeWithIntrinsicBounds(tintedEditIcon, null, null, null);

            beenToCheckBox.setOnCheckedChangeListener(this);
            beenToCheckBox.setVisibility(View.VISIBLE);

            categoryText.setText(TextUtils.isEmpty(categoryString) ? getString(R.string.edit_category) : categoryString);
            categoryText.setOnClickListener(this);
            categoryText.setClickable(true);
        } else {
            // Viewer mode detects every link type, removes the click handler, and hides the
            // description when it is empty.
            descriptionText.setAutoLinkMask(Linkify.ALL);
            descriptionText.setText(place == null ? null : formatDescription(place));
            descriptionText.setOnClickListener(null);
            descriptionText.setClickable(false);
            // The text is read back after setText(), so a null or empty description hides the
            // view.
            descriptionText.setVisibility(TextUtils.isEmpty(descriptionText.getText()) ? View.GONE : View.VISIBLE);

            beenToCheckBox.setOnCheckedChangeListener(null);
            beenToCheckBox.setVisibility(View.GONE);

            categoryText.setText(categoryString);
            categoryText.setOnClickListener(null);
            categoryText.setClickable(false);
        }

        // Makes onPrepareOptionsMenu() run again, since ownership may have changed with the new
        // place.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
        if (getActivity() instanceof ListFragmentHost) {
            ListFragmentHost host = (ListFragmentHost) getActivity();
            host.setActionIcon(0);
            // The title and Places id reach the host only once a place exists.
            if (place != null) {
                host.setTitle(place.getName());
                host.setPlaceId(place.getPlaceId());
            }
        }
    }

    private void bindPlaceDetails(com.google.android.gms.location.places.Place place) {
        // Id, coordinates and name are kept for openPlaceInMaps().
        placeInfo = new PlaceUtils.PlaceInfo(place.getId(), place.getLatLng().latitude, place.getLatLng().longitude, place.getName().toString());

        float rating = place.getRating();
        // A negative rating leaves the earlier text in place; a rating of 4 prints as 4.0 / 5.0,
        // and Locale.US makes the decimal mark a dot.
        if (rating >= 0.0) {
            ratingText.setText(String.format(Locale.US, "%.1f / 5.0", rating));
        }

        if (place.getAddress() != null) {
            // Each comma-and-space becomes a line break, so 1 Main St, Springfield is shown on two
            // lines.
            addressText.setText(place.getAddress().toString()
                    .replace(", ", "\n"));
        } else {
            // Without an address, the coordinates are shown to six decimals, such as 51.500000,
            // -0.120000.
            addressText.setText(String.format(Locale.US, "%.6f, %.6f", place.getLatLng().latitude, place.getLatLng().longitude));
        }

        if (place.getWebsiteUri() != null) {
            websiteText.setText(place.getWebsiteUri().toString());
        }

        attributionsText.setText(place.getAttributions());
    }

    private void fetchPlaceDetails() {
        // No lookup happens without a Places id, for example before the place has loaded.
        if (place == null || TextUtils.isEmpty(place.getPlaceId())) {
            return;
        }

        placesClient.getPlaceById(new String[]{place.getPlaceId()})
                    .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.android.gms.location.places.PlaceBufferResponse>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<com.google.android.gms.location.places.PlaceBufferResponse> task) {
                if (task.isSuccessful()) {
                    com.google.android.gms.location.places.PlaceBufferResponse places = task.getResult();
                    // Only the first result is bound.
                    if (places.getCount() > 0) {
                        com.google.android.gms.location.places.Place place = places.get(0);
                        bindPlaceDetails(place);
                    }
                    // The response buffer holds resources until it is released, so it is released
                    // whether or not a result was bound.
                    places.release();
                } else {
                    // Failures are only logged; details from an earlier lookup stay on screen.
                    Exception e = task.getException();
                    timber.log.Timber.e(e);
                    MeanderApplication.logException(e);
                }
            }
        });
    }

    private void addToList() {
        String uid = repository.getUid();
        // No dialog opens without a signed-in user.
        if (uid != null) {
            AddToListDialogFragment.newInstance(uid)
                                   .show(getChildFragmentManager(), null);
        }
    }

    private void sharePlace() {
        // Both the place and its list are needed, because the share text embeds the list's own
        // share text and link.
        if (place != null && list != null) {
            BranchLinks links = new BranchLinks();
            links.createDeepLink(getContext(), list)
                 .onErrorReturnItem("")
                 .subscribe(new io.reactivex.functions.Consumer<String>() {
                    @Override
                    public void accept(String url) {
                        // The link arrives asynchronously, so the share is skipped if getActivity()
                        // returns null by then.
                        if (getActivity() != null) {
                            tracker.sharePlace(place);
                            String text = place.toShareString(getContext(),
                                            list.toShareString(getContext(), ownerProfile == null ? null : ownerProfile.name, url));
                            ShareUtils.shareText(getContext(), text);
                        }
                    }
                 });
        }
    }

    private void createListFromPlace(com.google.android.gms.location.places.Place place) {
        String uid = repository.getUid();
        if (uid != null) {
            // The picked Places result becomes a new list owned by the current user, and it is
            // saved before the place that refers to its key.
            MeanderList newList = PlaceUtils.toListEntity(uid, place);
            repository.saveList(newList);
            // Copies the place currently shown, not the picked one; only the list key changes, so
            // it lands in the new list.
            Place newPlace = new Place(this.place);
            newPlace.setListKey(newList.getKey());

            repository.savePlace(newPlace);

            tracker.createListFromPlace(newList);
            // Two events are tracked: the new list and the place copied into it.
            tracker.createPlaceFromFriend(newPlace);

            Toast.makeText(getContext(), getString(R.string.added_to_list, newList.getTitle()),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null list means a new list was requested. This opens the picker with request code 300,
     * which the switch in onActivityResult(int, int, Intent) handles.
     */
    @Override
    public void onListPicked(MeanderList list) {
        if (list != null) {
            // For an existing list, a copy of the place is saved under that list's key.
            Place newPlace = new Place(place);
            newPlace.setListKey(list.getKey());
            repository.savePlace(newPlace);

            tracker.createPlaceFromFriend(newPlace);

            Toast.makeText(getContext(), getString(R.string.added_to_list, list.getTitle()),
                    Toast.LENGTH_SHORT).show();
        } else {
            PlaceUtils.openPlacePicker(getActivity(), this, ListFragment.REQUEST_CODE_PLACE_AUTOCOMPLETE);
        }
    }

    @Override
    public void onNext(Pair<Place, FacebookUser> result) {
        onPlaceLoaded(result);
    }

    @Override
    public void onSubscribe(io.reactivex.disposables.Disposable d) {
        placeDisposable = d;
    }

    /**
     * Each emission replaces both the place and its owner profile, then redraws.
     */
    public void onPlaceLoaded(Pair<Place, FacebookUser> result) {
        // Hides the progress that onResume() shows while no place is held.
        if (getActivity() instanceof ListFragmentHost) {
            ((ListFragmentHost) getActivity()).setProgressVisible(false);
        }
        place = result.first;
        ownerProfile = result.second;
        updateViews();

        // Runs on every emission, not only the first, so the Places details are fetched again each
        // time.
        fetchPlaceDetails();

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onError(Throwable e) {
        // Errors are only logged; the place and the views stay as they were.
        timber.log.Timber.e(e);
        MeanderApplication.logException(e);
    }

    /**
     * If a place was loaded, completion means it was removed, so the host is told and place is
     * cleared. If it never loaded, an error is shown and getActivity() is finished.
     */
    @Override
    public void onComplete() {
        if (place != null) { // item has been removed
            if (getActivity() instanceof ListFragmentHost) {
                ((ListFragmentHost) getActivity()).onPlaceDeleted(place);
            }
            // Cleared after the host is told, so the next onResume() shows progress again.
            place = null;
        } else if (getActivity() != null) {
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT)
                 .show();
            getActivity().finish();
        }
    }
}
