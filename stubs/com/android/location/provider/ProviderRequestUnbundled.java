// Stand-in for the unbundled location-provider library (com.android.location.provider):
// the platform's request to a provider, read from Android 15's ProviderRequest.
package com.android.location.provider;

import android.location.provider.ProviderRequest;

public final class ProviderRequestUnbundled {
  private final ProviderRequest mRequest;

  public ProviderRequestUnbundled(ProviderRequest request) {
    mRequest = request;
  }

  /** True while some client wants locations. */
  public boolean getReportLocation() {
    return mRequest.isActive();
  }

  /** The wanted interval between locations, in milliseconds. */
  public long getInterval() {
    return mRequest.getIntervalMillis();
  }
}
