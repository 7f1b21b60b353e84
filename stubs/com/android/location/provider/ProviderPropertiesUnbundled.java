// Stand-in for the unbundled location-provider library (com.android.location.provider):
// the properties of a provider, held as Android 15's ProviderProperties.
package com.android.location.provider;

import android.location.provider.ProviderProperties;

public final class ProviderPropertiesUnbundled {
  private final ProviderProperties mProperties;

  private ProviderPropertiesUnbundled(ProviderProperties properties) {
    mProperties = properties;
  }

  /**
   * @param powerRequirement a ProviderProperties.POWER_USAGE_* value (1 = low)
   * @param accuracy a ProviderProperties.ACCURACY_* value (1 = fine, 2 = coarse)
   */
  public static ProviderPropertiesUnbundled create(boolean requiresNetwork,
      boolean requiresSatellite, boolean requiresCell, boolean hasMonetaryCost,
      boolean supportsAltitude, boolean supportsSpeed, boolean supportsBearing,
      int powerRequirement, int accuracy) {
    return new ProviderPropertiesUnbundled(new ProviderProperties.Builder()
        .setHasNetworkRequirement(requiresNetwork)
        .setHasSatelliteRequirement(requiresSatellite)
        .setHasCellRequirement(requiresCell)
        .setHasMonetaryCost(hasMonetaryCost)
        .setHasAltitudeSupport(supportsAltitude)
        .setHasSpeedSupport(supportsSpeed)
        .setHasBearingSupport(supportsBearing)
        .setPowerUsage(powerRequirement)
        .setAccuracy(accuracy)
        .build());
  }

  public ProviderProperties getProviderProperties() {
    return mProperties;
  }
}
