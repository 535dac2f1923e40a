// Stand-in for Chartboost's show error (com.chartboost.sdk.events.ShowError).
package com.chartboost.sdk.events;

public class ShowError {
    /**
     * Only three codes here; Chartboost's Code enum has more.
     */
    public enum Code {
        INTERNAL(0),
        SESSION_NOT_STARTED(7),
        NO_CACHED_AD(8);

        private final int errorCode;

        Code(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    private final Code code;

    public ShowError(Code code) {
        this.code = code;
    }

    public Code getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "ShowError: " + code;
    }
}
