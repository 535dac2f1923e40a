// Stand-in for the mediation platforms Amazon APS knows (com.amazon.device.ads.DTBAdNetwork). Only the one the project names.
package com.amazon.device.ads;

public enum DTBAdNetwork {
    MAX
}
