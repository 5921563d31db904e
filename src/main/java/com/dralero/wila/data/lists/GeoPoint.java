/*
 * Holds one point as two doubles, passes it between screens as a Parcelable, and lets list diffing
 * compare points by exact coordinates.
 */
package com.dralero.wila.data.lists;

import android.os.Parcel;
import android.os.Parcelable;

import com.dralero.wila.adapter.ListDiffCallback;

/**
 * A latitude and longitude in degrees; stored as "lat" and "lon", the field names the geo search
 * reads.
 */
public class GeoPoint implements Parcelable, ListDiffCallback.DiffItem {

  private double lat;
  private double lon;

  /**
   * The empty constructor lets the database build a point when it reads a stored list.
   */
  public GeoPoint() {
  }

  public GeoPoint(double lat, double lon) {
    this.lat = lat;
    this.lon = lon;
  }

  /**
   * Reads lat and then lon, the same order writeToParcel writes them; changing one order without
   * the other swaps the coordinates.
   */
  protected GeoPoint(Parcel in) {
    lat = in.readDouble();
    lon = in.readDouble();
  }

  public static final Creator<GeoPoint> CREATOR = new Creator<GeoPoint>() {
    @Override
    public GeoPoint createFromParcel(Parcel in) {
      return new GeoPoint(in);
    }

    @Override
    public GeoPoint[] newArray(int size) {
      return new GeoPoint[size];
    }
  };

  public double getLat() {
    return lat;
  }

  public void setLat(double lat) {
    this.lat = lat;
  }

  public double getLon() {
    return lon;
  }

  public void setLon(double lon) {
    this.lon = lon;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeDouble(lat);
    out.writeDouble(lon);
  }

  @Override
  public boolean areContentsTheSame(Object newItem) {
    if (newItem instanceof GeoPoint) {
      GeoPoint point = (GeoPoint) newItem;
      // Compares doubles exactly, so a point whose coordinate is NaN never equals another, not
      // even itself.
      return lat == point.getLat() && lon == point.getLon();
    }
    return false;
  }
}
