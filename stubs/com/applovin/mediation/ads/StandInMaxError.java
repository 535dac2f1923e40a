// Part of the AppLovin MAX stand-in (com.applovin.mediation.ads): the MaxError a failed load or show answers with.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;

final class StandInMaxError implements MaxError {
    private final String message;

    StandInMaxError(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public MaxAdWaterfallInfo getWaterfall() {
        return null;
    }

    @Override
    public String toString() {
        return "MaxError{message=" + message + "}";
    }
}
