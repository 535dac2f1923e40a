// Stand-in for Amazon APS's MRAID policy (com.amazon.device.ads.MRAIDPolicy). Only the value the project sets.
package com.amazon.device.ads;

public enum MRAIDPolicy {
    CUSTOM
}
