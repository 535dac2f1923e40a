// Stand-in for Vungle's banner sizes (com.vungle.ads.VungleAdSize).
package com.vungle.ads;

public final class VungleAdSize {
    public static final VungleAdSize BANNER = new VungleAdSize();
    public static final VungleAdSize BANNER_LEADERBOARD = new VungleAdSize();

    private VungleAdSize() {
    }
}
