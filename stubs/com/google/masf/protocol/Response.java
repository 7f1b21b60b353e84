// Stand-in for the MASF (Mobile Application Server Framework) client library:
// the server's answer to a request, its HTTP status code and body.
package com.google.masf.protocol;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Response {
  private final int statusCode;
  private final byte[] body;

  public Response(int statusCode, byte[] body) {
    this.statusCode = statusCode;
    this.body = body;
  }

  /** The HTTP status code; 200 means success. */
  public int getStatusCode() {
    return statusCode;
  }

  public InputStream getInputStream() throws IOException {
    return new ByteArrayInputStream(body);
  }
}
