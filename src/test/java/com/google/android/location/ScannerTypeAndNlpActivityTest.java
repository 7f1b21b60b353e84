/*
 * Checks that ScannerType.parse maps single-bit masks to types and rejects masks with several bits
 * or unknown values, and that ScannerType.of drops duplicates. It also builds an NlpActivity from
 * a hand-written parcel holding the ordinal, the confidence and the time. The activity is then
 * written out and read back, so its write order must match the order CREATOR reads.
 */
package com.google.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Parcel;

import com.google.android.location.clientlib.NlpActivity;
import com.google.android.location.collectionlib.ScannerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ScannerType masks, and NlpActivity sent through parcels. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTypeAndNlpActivityTest {

  @Test
  public void scannerTypesParseFromSingleBits() {
    assertSame(ScannerType.WIFI, ScannerType.parse(1));
    assertSame(ScannerType.CELL, ScannerType.parse(2));
    assertSame(ScannerType.BAROMETER, ScannerType.parse(256));
    // 3 has two bits set, while 64 and MIN_VALUE are single bits with no type; all three give
    // null.
    assertNull(ScannerType.parse(3));
    assertNull(ScannerType.parse(64));
    assertNull(ScannerType.parse(Integer.MIN_VALUE));
    assertEquals(2, ScannerType.of(ScannerType.WIFI, ScannerType.CELL, ScannerType.WIFI).size());
  }

  @Test
  public void activityCrossesParcels() {
    Parcel in = Parcel.obtain();
    in.writeInt(NlpActivity.ActivityType.ON_BICYCLE.ordinal());
    in.writeInt(75);
    in.writeLong(123456789L);
    // Writing leaves the position at the end, so the parcel must be rewound before it is read.
    in.setDataPosition(0);
    NlpActivity activity = NlpActivity.CREATOR.createFromParcel(in);

    Parcel out = Parcel.obtain();
    activity.writeToParcel(out, 0);
    out.setDataPosition(0);
    NlpActivity copy = NlpActivity.CREATOR.createFromParcel(out);
    assertEquals("NlpActivity [activity=ON_BICYCLE, confidence=75, time=123456789]",
        copy.toString());
    in.recycle();
    out.recycle();
  }
}
