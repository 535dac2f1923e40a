// Stand-in for Vungle's per-ad options (com.vungle.ads.AdConfig); the defaults are used.
package com.vungle.ads;

public class AdConfig {
}
