// Stand-in for HyBid's banner sizes (net.pubnative.lite.sdk.models.AdSize).
package net.pubnative.lite.sdk.models;

public enum AdSize {
    SIZE_320x50,
    SIZE_728x90
}
