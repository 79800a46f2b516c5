package lib.link.core.android.network.feature;

import c.a.a.platform.ServiceFeature;

/**
 * Feature under which the Android platform itself is registered.
 */
public interface AndroidPlatformFeature extends ServiceFeature {
}
