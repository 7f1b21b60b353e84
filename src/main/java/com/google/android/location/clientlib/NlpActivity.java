/*
 * Carries a detected activity type, its confidence and its detection time across process
 * boundaries as a Parcelable. writeToParcel and the private Parcel constructor must write and read
 * the same three fields in the same order.
 */
package com.google.android.location.clientlib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Activity notification.
 */
public class NlpActivity implements Parcelable {

  public enum ActivityType { IN_CAR, ON_BICYCLE, ON_FOOT, STILL, UNKNOWN }

  /**
   * Confidence of the detected activity.
   */
  private final int confidence;
  private final ActivityType activity;
  /**
   * Time when activity was detected.
   */
  private final long time;

  @Override
  public String toString() {
    return "NlpActivity [activity=" + activity + ", confidence=" + confidence + ", time=" + time
        + "]";
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The enum is stored by its ordinal, so reordering or inserting ActivityType constants changes
    // how previously written parcels decode.
    out.writeInt(activity.ordinal());
    out.writeInt(confidence);
    out.writeLong(time);
  }

  public static final Creator<NlpActivity> CREATOR = new Creator<NlpActivity>() {
    @Override
    public NlpActivity createFromParcel(Parcel in) {
      return new NlpActivity(in);
    }

    @Override
    public NlpActivity[] newArray(int size) {
      return new NlpActivity[size];
    }
  };

  private NlpActivity(Parcel in) {
    // Fields are read back in the order they were written: ordinal, then confidence, then time. An
    // ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
    activity = ActivityType.values()[in.readInt()];
    confidence = in.readInt();
    time = in.readLong();
  }
}
