// Stand-in for Odeeo's init callback (io.odeeo.sdk.common.SdkInitializationListener).
package io.odeeo.sdk.common;

public interface SdkInitializationListener {
    void onInitializationFinished();

    void onInitializationFailed(int errorCode, String errorMessage);
}
