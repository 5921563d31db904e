package com.dralero.wila.data.lists;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dralero.wila.R;
import com.dralero.wila.adapter.ListDiffCallback;
import com.dralero.wila.data.FirebaseRepository;

import java.util.HashMap;
import java.util.Map;

/**
 * A user's list of places, made at a Google place (placeId, location); equality goes by key,
 * ordering by title, and diffing by contents.
 */
public class MeanderList implements Parcelable, ListDiffCallback.DiffItem, FirebaseRepository.KeyHolder, Comparable<MeanderList> {

  public static final String FIELD_UID = "uid";

  private String key;
  private String uid;
  private String title;
  private String description;
  private String placeId;
  private GeoPoint location;

  public MeanderList() {
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them.
   */
  protected MeanderList(Parcel in) {
    key = in.readString();
    uid = in.readString();
    title = in.readString();
    description = in.readString();
    placeId = in.readString();
    location = in.readParcelable(GeoPoint.class.getClassLoader());
  }

  public static final Creator<MeanderList> CREATOR = new Creator<MeanderList>() {
    @Override
    public MeanderList createFromParcel(Parcel in) {
      return new MeanderList(in);
    }

    @Override
    public MeanderList[] newArray(int size) {
      return new MeanderList[size];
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

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getPlaceId() {
    return placeId;
  }

  public void setPlaceId(String placeId) {
    this.placeId = placeId;
  }

  public GeoPoint getLocation() {
    return location;
  }

  public void setLocation(GeoPoint location) {
    this.location = location;
  }

  /**
   * The head of a shared list: title, description, owner and link, one a line, without a trailing
   * line break; empty parts are left out.
   */
  public String toShareString(Context context, String ownerName, String url) {
    StringBuilder builder = new StringBuilder();
    builder.append(title);
    if (!TextUtils.isEmpty(description)) {
      builder.append('\n');
      builder.append(description);
    }
    if (!TextUtils.isEmpty(ownerName)) {
      builder.append('\n');
      builder.append(context.getString(R.string.share_list_owner, ownerName));
    }
    if (!TextUtils.isEmpty(url)) {
      builder.append('\n');
      builder.append(url);
    }
    return builder.toString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(key);
    out.writeString(uid);
    out.writeString(title);
    out.writeString(description);
    out.writeString(placeId);
    out.writeParcelable(location, 0);
  }

  @Override
  public boolean equals(Object obj) {
    // As with Place, two lists with no key are never equal.
    if (obj instanceof MeanderList) {
      if (key != null) {
        return key.equals(((MeanderList) obj).getKey());
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    return key == null ? 0 : key.hashCode();
  }

  @Override
  public int compareTo(MeanderList o) {
    // Titles compare without case; a null title sorts last.
    if (title == null && o.title == null) {
      return 0;
    } else if (title == null) {
      return 1;
    } else if (o.title == null) {
      return -1;
    } else {
      return title.compareToIgnoreCase(o.title);
    }
  }

  @Override
  public boolean areContentsTheSame(Object newItem) {
    if (newItem instanceof MeanderList) {
      MeanderList list = (MeanderList) newItem;
      return ListDiffCallback.areEqual(uid, list.getUid()) &&
                ListDiffCallback.areEqual(title, list.getTitle()) &&
                ListDiffCallback.areEqual(description, list.getDescription()) &&
                ListDiffCallback.areEqual(placeId, list.getPlaceId()) &&
                ((location != null && list.location != null && location.areContentsTheSame(list.location)) ||
                    (location == null && list.location == null));
    }
    return false;
  }

  /**
   * Field names here are the stored keys; key is left out because it names the node.
   */
  public Map<String, Object> toMap() {
    HashMap<String, Object> map = new HashMap<>();
    map.put(FIELD_UID, uid);
    map.put("title", title);
    map.put("description", description);
    map.put("placeId", placeId);
    map.put("location", location);
    return map;
  }
}
