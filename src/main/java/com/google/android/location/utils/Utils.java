/*
 * Static helpers for clearing a protocol buffer field, judging whether a location server reply
 * succeeded, and deleting a file tree. isSuccessfulRpc is the base check that
 * containsOneValidGLocRequestElement builds on by adding the element test. The class holds no
 * state, and its methods can be called in any order.
 */
package com.google.android.location.utils;

import com.google.gmm.common.io.protocol.ProtoBuf;

import java.io.File;

/**
 * Helpers for protocol buffers and files.
 */
public class Utils {

  /**
   * The private constructor keeps this helper class from being instantiated.
   */
  private Utils() {
  }

  /**
   * Removes every value of the tag from the protocol buffer. Setting null unsets a field,
   * whatever the type of its values.
   */
  public static void clearField(ProtoBuf proto, int tag) {
    proto.setProtoBuf(tag, null);
  }

  /** True when the RPC reply is there and its status (field 1) is 0, i.e. OK. */
  public static boolean isSuccessfulRpc(ProtoBuf reply) {
    return reply != null && reply.getInt(1) == 0;
  }

  /**
   * True when the GLOC reply succeeded and holds exactly one reply element (field 2) whose own
   * status (field 1) is OK.
   */
  public static boolean containsOneValidGLocRequestElement(ProtoBuf reply) {
    // The count is checked before getProtoBuf(2) is read, so the element is only read when exactly
    // one exists; two elements fail the check even if both have status 0.
    return isSuccessfulRpc(reply)
        && reply.getCount(2) == 1
        && reply.getProtoBuf(2).getInt(1) == 0;
  }

  /** Deletes the file or the directory with everything below it. */
  public static void deleteDirRecursive(File dir) {
    // listFiles returns null for a plain file or an unreadable directory, so the recursion stops
    // there and only delete runs.
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        deleteDirRecursive(file);
      }
    }
    // Children are deleted first because File.delete removes a directory only once it is empty.
    dir.delete();
  }
}
