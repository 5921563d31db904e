/*
 * Models one place within a list and carries it between the database, Android parcels and list
 * adapters. Category codes map to localized names and icon drawables. Identity rests on the
 * database key, which drives equals and hashCode. Ordering uses the list position, then the name,
 * while areContentsTheSame compares the stored content so the adapter can tell edits from moves.
 * toMap gives the field map stored in the database, and the Parcel constructor reads fields back
 * in the order writeToParcel writes them.
 */
package com.dralero.wila.data.lists;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dralero.wila.R;
import com.dralero.wila.adapter.ListDiffCallback;
import com.dralero.wila.data.FirebaseRepository;
import com.dralero.wila.util.PlaceUtils;

import java.util.HashMap;
import java.util.Map;

public class Place implements Parcelable, ListDiffCallback.DiffItem, FirebaseRepository.KeyHolder, Comparable<Place> {

  /**
   * The codes run from 0 (OTHER) to 7 (TRANSPORTATION) and index R.array.category_array directly,
   * so their order must match that array. NONE (-1) falls outside it.
   */
  public static final int CATEGORY_NONE = -1;
  public static final int CATEGORY_OTHER = 0;
  public static final int CATEGORY_ATTRACTION = CATEGORY_OTHER + 1;
  public static final int CATEGORY_DINING = CATEGORY_ATTRACTION + 1;
  public static final int CATEGORY_LODGING = CATEGORY_DINING + 1;
  public static final int CATEGORY_NIGHTLIFE = CATEGORY_LODGING + 1;
  public static final int CATEGORY_SERVICE = CATEGORY_NIGHTLIFE + 1;
  public static final int CATEGORY_SHOPPING = CATEGORY_SERVICE + 1;
  public static final int CATEGORY_TRANSPORTATION = CATEGORY_SHOPPING + 1;

  public static final String FIELD_LIST_KEY = "listKey";

  /**
   * key is set through setKey and is the sole basis of equals and hashCode. toMap does not write
   * it.
   */
  private String key;
  private String uid;
  private String listKey;

  private String name;
  private GeoPoint location;
  private String description;
  private String imageUrl;
  private String url;
  private String placeId;
  /**
   * Defaults to -1 until set, which sorts before any non-negative position in compareTo.
   */
  private int position = -1;
  private int category;
  private boolean beenTo;


  public Place() {
  }

  /**
   * Must read in exactly the order writeToParcel writes; changing one side alone misreads every
   * later field.
   */
  protected Place(Parcel in) {
    key = in.readString();
    uid = in.readString();
    listKey = in.readString();
    name = in.readString();
    location = in.readParcelable(GeoPoint.class.getClassLoader());
    position = in.readInt();
    description = in.readString();
    imageUrl = in.readString();
    url = in.readString();
    placeId = in.readString();
    category = in.readInt();
    beenTo = in.readInt() != 0;
  }

  @SuppressWarnings("WeakerAccess")
  public Place(Place src) {
    if (src != null) {
      name = src.getName();
      location = src.getLocation();
      description = src.getDescription();
      imageUrl = src.getImageUrl();
      url = src.getUrl();
      placeId = src.getPlaceId();
      category = src.getCategory();
    }
  }


  public Place(String listKey) {
    this.listKey = listKey;
  }

  public static final Creator<Place> CREATOR = new Creator<Place>() {
    @Override
    public Place createFromParcel(Parcel in) {
      return new Place(in);
    }

    @Override
    public Place[] newArray(int size) {
      return new Place[size];
    }
  };

  public String getKey() {
    return key;
  }

  @Override
  public void setKey(String key) {
    this.key = key;
  }

  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public String getListKey() {
    return listKey;
  }

  public void setListKey(String listKey) {
    this.listKey = listKey;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public GeoPoint getLocation() {
    return location;
  }

  public void setLocation(GeoPoint location) {
    this.location = location;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getPlaceId() {
    return placeId;
  }

  public void setPlaceId(String placeId) {
    this.placeId = placeId;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public int getCategory() {
    return category;
  }

  public void setCategory(int category) {
    this.category = category;
  }

  public String getCategoryString(Context context) {
    String[] categories = context.getResources().getStringArray(R.array.category_array);
    String cat = null;
    // Out-of-range codes, including CATEGORY_NONE, give null; for example, CATEGORY_DINING (2)
    // gives the third array entry.
    if (category >= 0 && category < categories.length) {
      cat = categories[category];
    }
    return cat;
  }

  public void setBeenTo(boolean beenTo) {
    this.beenTo = beenTo;
  }

  public boolean isBeenTo() {
    return beenTo;
  }

  public String toShareString(Context context) {
    return toShareString(context, null);
  }

  /**
   * Output is an optional header plus a blank line, then the name, the description and category
   * lines when non-empty, and finally a URL built from the coordinates and name. The location must
   * be non-null here.
   */
  public String toShareString(Context context, String listHeader) {
    StringBuilder builder = new StringBuilder();
    if (!TextUtils.isEmpty(listHeader)) {
      builder.append(listHeader);
      builder.append("\n\n");
    }
    builder.append(name);
    builder.append('\n');
    if (!TextUtils.isEmpty(description)) {
      builder.append(description);
      builder.append('\n');
    }
    String cat = getCategoryString(context);
    if (!TextUtils.isEmpty(cat)) {
      builder.append(cat);
      builder.append('\n');
    }
    builder.append(PlaceUtils.buildPlaceUrl(location.getLat(),
                                            location.getLon(),
                                            name));
    return builder.toString();
  }

  /**
   * Returns 0 for CATEGORY_OTHER, CATEGORY_NONE and any unknown code.
   */
  public int getCategoryDrawable() {
    int drawable = 0;
    switch (category) {
      case CATEGORY_ATTRACTION:
        drawable = R.drawable.ic_local_attraction;
        break;
      case CATEGORY_DINING:
        drawable = R.drawable.ic_local_dining;
        break;
      case CATEGORY_LODGING:
        drawable = R.drawable.ic_local_lodging;
        break;
      case CATEGORY_NIGHTLIFE:
        drawable = R.drawable.ic_local_nightlife;
        break;
      case CATEGORY_SERVICE:
        drawable = R.drawable.ic_local_service;
        break;
      case CATEGORY_SHOPPING:
        drawable = R.drawable.ic_local_shopping;
        break;
      case CATEGORY_TRANSPORTATION:
        drawable = R.drawable.ic_local_transportation;
        break;
      default:
        // do nothing
    }
    return drawable;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(key);
    out.writeString(uid);
    out.writeString(listKey);
    out.writeString(name);
    out.writeParcelable(location, 0);
    out.writeInt(position);
    out.writeString(description);
    out.writeString(imageUrl);
    out.writeString(url);
    out.writeString(placeId);
    out.writeInt(category);
    out.writeInt(beenTo ? 1 : 0);
  }

  /**
   * Places with the same key are equal whatever their other fields. A place with a null key equals
   * nothing, not even itself.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Place) {
      if (key != null) {
        return key.equals(((Place) obj).getKey());
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    return key == null ? 0 : key.hashCode();
  }

  /**
   * Sorts by ascending position, then by name, with null names last. For example, positions 1 and
   * 3 give -1, and equal positions with names "Cafe" and null give -1. The argument must be
   * non-null.
   */
  @Override
  public int compareTo(Place o) {
    if (position == o.getPosition()) {
      if (name == null && o.name == null) {
        return 0;
      } else if (name == null) {
        return 1;
      } else if (o.name == null) {
        return -1;
      } else {
        return name.compareTo(o.name);
      }
    } else {
      return position < o.getPosition() ? -1 : 1;
    }
  }

  /**
   * Compares every field except key and position, so a move alone counts as unchanged content.
   * Locations match when both are null, or when both are present and report equal contents.
   */
  @Override
  public boolean areContentsTheSame(Object newItem) {
    boolean ret = false;
    if (newItem instanceof Place) {
      Place place = (Place) newItem;
      return ListDiffCallback.areEqual(uid, place.getUid()) &&
                ListDiffCallback.areEqual(listKey, place.getListKey()) &&
                ListDiffCallback.areEqual(name, place.getName()) &&
                ListDiffCallback.areEqual(description, place.getDescription()) &&
                ListDiffCallback.areEqual(imageUrl, place.getImageUrl()) &&
                ListDiffCallback.areEqual(url, place.getUrl()) &&
                ListDiffCallback.areEqual(placeId, place.getPlaceId()) &&
                category == place.getCategory() &&
                beenTo == place.isBeenTo() &&
                ((location != null && place.location != null && location.areContentsTheSame(place.location)) ||
                    (location == null && place.location == null));
    }
    return ret;
  }

  /**
   * Leaves out key, writes position even when it is still -1, and stores location as the GeoPoint
   * object itself.
   */
  public Map<String, Object> toMap() {
    HashMap<String, Object> map = new HashMap<>();
    map.put("uid", uid);
    map.put(FIELD_LIST_KEY, listKey);
    map.put("name", name);
    map.put("location", location);
    map.put("description", description);
    map.put("imageUrl", imageUrl);
    map.put("url", url);
    map.put("placeId", placeId);
    map.put("position", position);
    map.put("category", category);
    map.put("beenTo", beenTo);
    return map;
  }
}
