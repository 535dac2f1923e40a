// Stand-in for BidMachine's error (io.bidmachine.utils.BMError): a code and a message.
package io.bidmachine.utils;

public final class BMError {
    private final int code;
    private final String message;

    public BMError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "BMError(" + code + ": " + message + ")";
    }
}
