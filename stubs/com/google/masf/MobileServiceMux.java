// Stand-in for the MASF (Mobile Application Server Framework) client library:
// sends each submitted request by HTTP POST to the configured server URI.
package com.google.masf;

import com.google.masf.protocol.Request;
import com.google.masf.protocol.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Process-wide connection to the server. Each request is posted on a thread of its own; the body
 * is the request's payload, and the request's path goes along in the header
 * {@link #PATH_HEADER}, so the server can tell the services apart. The outcome goes to the
 * request's listener: requestCompleted with the status code and body of any HTTP answer,
 * requestFailed when no answer could be had.
 */
public class MobileServiceMux {
  /** Header carrying the request's path, e.g. "g:loc/ql". */
  public static final String PATH_HEADER = "X-Masf-Path";

  private static volatile MobileServiceMux singleton;

  private final Configuration configuration;

  /** Settings of the mux; only the server URI changes where requests go. */
  public static class Configuration {
    private String serverUri;
    private String applicationName;
    private String applicationVersion;
    private String platformId;
    private String distributionChannel;

    public Configuration() {
    }

    public void setServerUri(String serverUri) {
      this.serverUri = serverUri;
    }

    public void setApplicationName(String applicationName) {
      this.applicationName = applicationName;
    }

    public void setApplicationVersion(String applicationVersion) {
      this.applicationVersion = applicationVersion;
    }

    public void setPlatformId(String platformId) {
      this.platformId = platformId;
    }

    public void setDistributionChannel(String distributionChannel) {
      this.distributionChannel = distributionChannel;
    }
  }

  private MobileServiceMux(Configuration configuration) {
    this.configuration = configuration;
  }

  /** Returns the mux, or null until {@link #initialize} has run. */
  public static MobileServiceMux getSingleton() {
    return singleton;
  }

  public static synchronized void initialize(Configuration configuration) {
    singleton = new MobileServiceMux(configuration);
  }

  /**
   * Sends the request off the caller's thread.
   *
   * @param immediate kept for the callers; every request is sent at once
   */
  public void submitRequest(final Request request, boolean immediate) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        send(request);
      }
    }, "MobileServiceMux");
    thread.setDaemon(true);
    thread.start();
  }

  private void send(Request request) {
    Response response;
    try {
      response = post(request);
    } catch (IOException e) {
      Request.Listener listener = request.getListener();
      if (listener != null) {
        listener.requestFailed(request, e);
      }
      return;
    }
    Request.Listener listener = request.getListener();
    if (listener != null) {
      listener.requestCompleted(request, response);
    }
  }

  private Response post(Request request) throws IOException {
    byte[] body = request.getPayload();
    HttpURLConnection connection =
        (HttpURLConnection) new URL(configuration.serverUri).openConnection();
    try {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setFixedLengthStreamingMode(body.length);
      connection.setRequestProperty("Content-Type", "application/binary");
      connection.setRequestProperty(PATH_HEADER, request.getPath());
      connection.setRequestProperty("X-Masf-Application", configuration.applicationName + "/"
          + configuration.applicationVersion + " (" + configuration.platformId + "; "
          + configuration.distributionChannel + ")");
      OutputStream out = connection.getOutputStream();
      out.write(body);
      out.close();

      int statusCode = connection.getResponseCode();
      InputStream in = statusCode >= 400 ? connection.getErrorStream()
          : connection.getInputStream();
      ByteArrayOutputStream answer = new ByteArrayOutputStream();
      if (in != null) {
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
          answer.write(buffer, 0, n);
        }
        in.close();
      }
      return new Response(statusCode, answer.toByteArray());
    } finally {
      connection.disconnect();
    }
  }
}
