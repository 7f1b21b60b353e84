// Stand-in for the MASF (Mobile Application Server Framework) client library:
// a request to the location server, sent by MobileServiceMux as one HTTP POST.
package com.google.masf.protocol;

import java.io.IOException;

/**
 * A request to the server: a path naming the service (e.g. "g:loc/ql"), flags and a payload.
 * Subclasses may change the bytes that are posted by overriding {@link #getPayload()}.
 */
public abstract class Request {

  /** Receives the outcome of a submitted request, on the thread that sent it. */
  public interface Listener {
    void requestCompleted(Request request, Response response);

    void requestFailed(Request request, Exception exception);
  }

  protected final String path;
  protected final int flags;
  protected final byte[] payload;

  private volatile Listener listener;
  private volatile int sentCount;

  protected Request(String path, int flags, byte[] payload) {
    this.path = path;
    this.flags = flags;
    this.payload = payload;
  }

  public String getPath() {
    return path;
  }

  public int getFlags() {
    return flags;
  }

  /** The bytes posted as the body of the request; the payload as given unless overridden. */
  public byte[] getPayload() throws IOException {
    return payload;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public Listener getListener() {
    return listener;
  }

  public void setSentCount(int sentCount) {
    this.sentCount = sentCount;
  }

  public int getSentCount() {
    return sentCount;
  }
}
