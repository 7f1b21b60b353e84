package com.google.android.location.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.PrintWriter;

public class LocatorResult {

  /**
   * 
   * Enumerates the status of the locator engine result
   *
   */
  public static enum ResultStatus {
    /** The result contains a valid location. */
    OK,
    /** The result cannot determine a valid location. */
    NO_LOCATION,
    /** The lookup missed the cache; the result has no location. */
    CACHE_MISS,
  }
  
  /**
   * Stored format: status ordinal as int, a Position only when status is OK, then reportTime as
   * long.
   */
  public static Persistent<LocatorResult> SAVER = new Persistent<LocatorResult>() {
    
    @Override
    public LocatorResult load(DataInput in) throws IOException {
      ResultStatus status = null;
      try {
        // Status is stored by ordinal, so reordering or inserting ResultStatus constants changes
        // what saved files mean; any out-of-range value, including a negative one, becomes an
        // IOException.
        status = ResultStatus.values()[in.readInt()];
      } catch (ArrayIndexOutOfBoundsException ex) {
        throw new IOException("invalid status");
      }
      
      Position pos = null;

      if (status == ResultStatus.OK)
        pos = Position.SAVER.load(in);
      return new LocatorResult(pos, status, in.readLong());
    }

    @Override
    public void save(LocatorResult r, DataOutput out) throws IOException {
      out.writeInt(r.status.ordinal());
      if (r.status == ResultStatus.OK)
        Position.SAVER.save(r.position, out);
      out.writeLong(r.reportTime);
    }
  };
  
  /**
   * The position being reported represented as a Position instance. This may be
   * null if the service has no cached information to return or the cached
   * information is too old.
   */
  public final Position position;

  /**
   * Whether position has the data or not, in a discreet format.
   */
  public final ResultStatus status;
  
  /**
   * The time in milliseconds since the start of the current device boot period
   * that the report being returned here was received from the server. This
   * field is used by callers to obtain the reports time of the Position
   * included in this message.
   */
  public final long reportTime;
  
  /**
   * Creates a location results object. The position must be non-null exactly
   * when the status is OK.
   */
  public LocatorResult(Position position, ResultStatus status, long reportTime) {
    this.position = position;
    this.status = status;
    this.reportTime = reportTime;
    // Fields are assigned first, then OK with a null position, or any other status with a
    // position, is rejected with a RuntimeException.
    if ((status == ResultStatus.OK) != (position != null)) {
      throw new RuntimeException("Invalid Args");
    }
  }

  @Override
  public String toString() {
    return "LocatorResult [position=" + position + ", status=" + status
        + ", reportTime=" + reportTime + "]";
  }
  
  /**
   * Append r to builder.
   */
  public static void append(StringBuilder sb, LocatorResult r) {
    // A null result is printed as "null" rather than throwing; dump() does the same.
    if (r == null) {
      sb.append("null");
    } else {
      sb.append("LocatorResult [position=");
      Position.append(sb, r.position);
      sb.append(", status=");
      sb.append(r.status);
      sb.append(", reportTime=");
      sb.append(r.reportTime);
      sb.append("]");
    }
  }
  
  /**
   * Dumps LocatorResult to the output
   */
  public static void dump(PrintWriter out, LocatorResult r) {
    if (r == null) {
      out.print("null");
    } else {
      out.print("LocatorResult [position=");
      Position.dump(out, r.position);
      out.print(", status=");
      out.print(r.status);
      out.print(", reportTime=");
      out.print(r.reportTime);
      out.print("]");
    }
  }
  
}
