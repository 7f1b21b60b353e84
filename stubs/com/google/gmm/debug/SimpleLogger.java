// Stand-in for the client library's debug logger (com.google.gmm.debug): only its activation
// level, which the project raises by reflection to silence it.
package com.google.gmm.debug;

public class SimpleLogger {
  /** Messages below this level are not logged. */
  private int activationLevel;
}
