// Stand-in for the MASF (Mobile Application Server Framework) client library:
// a request whose payload is posted as it is.
package com.google.masf.protocol;

public class PlainRequest extends Request {

  public PlainRequest(String path, int flags, byte[] payload) {
    super(path, flags, payload);
  }
}
