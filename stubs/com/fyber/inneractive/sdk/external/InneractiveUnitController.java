// Stand-in for Fyber's unit controller type (com.fyber.inneractive.sdk.external.InneractiveUnitController) and
// its display error.
package com.fyber.inneractive.sdk.external;

public abstract class InneractiveUnitController {
    public static class AdDisplayError extends Exception {
        public AdDisplayError(String message) {
            super(message);
        }
    }

    /** The spot this controller was added to. */
    InneractiveAdSpot adSpot;
}
