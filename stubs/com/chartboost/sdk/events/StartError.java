// Stand-in for Chartboost's start error (com.chartboost.sdk.events.StartError).
package com.chartboost.sdk.events;

/**
 * Message only, unlike Chartboost's coded StartError.
 */
public class StartError {
    private final String message;

    public StartError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "StartError: " + message;
    }
}
