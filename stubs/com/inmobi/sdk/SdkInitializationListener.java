// Stand-in for InMobi's init callback (com.inmobi.sdk.SdkInitializationListener); a null error means success.
package com.inmobi.sdk;

public interface SdkInitializationListener {
    void onInitializationComplete(Error error);
}
