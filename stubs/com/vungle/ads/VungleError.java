// Stand-in for Vungle's error (com.vungle.ads.VungleError): a code and a message.
package com.vungle.ads;

public class VungleError extends Exception {
    static final int INVALID_APP_ID = 1001;
    static final int INVALID_PLACEMENT_ID = 1002;
    static final int SDK_NOT_INITIALIZED = 3001;
    static final int AD_NOT_LOADED = 7001;

    private final int code;
    private final String errorMessage;

    public VungleError(int code, String errorMessage) {
        super(errorMessage);
        this.code = code;
        this.errorMessage = errorMessage;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
