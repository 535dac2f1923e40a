// Stand-in for Odeeo's ad positions (io.odeeo.sdk.AdPosition).
package io.odeeo.sdk;

public final class AdPosition {
    public enum IconPosition {
        TopLeft,
        TopCenter,
        TopRight,
        CenterLeft,
        CenterRight,
        BottomLeft,
        BottomRight
    }

    private AdPosition() {
    }
}
