package c.a.a.platform.android;

import c.a.a.platform.ServiceFeature;

/**
 * ServiceFeature implemented by the android platform for sdk wide modules
 */
public interface SdkModule extends ServiceFeature {

}
