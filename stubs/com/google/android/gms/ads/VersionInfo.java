// Stand-in for Google Mobile Ads' version triple (com.google.android.gms.ads.VersionInfo), which adapters report.
package com.google.android.gms.ads;

/**
 * Lacks the library's getMajorVersion, getMinorVersion and getMicroVersion getters.
 */
public class VersionInfo {
    private final int majorVersion;
    private final int minorVersion;
    private final int microVersion;

    public VersionInfo(int majorVersion, int minorVersion, int microVersion) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.microVersion = microVersion;
    }

    @Override
    public String toString() {
        return majorVersion + "." + minorVersion + "." + microVersion;
    }
}
