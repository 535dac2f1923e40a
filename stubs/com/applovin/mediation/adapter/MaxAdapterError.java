// Stand-in for the error a MAX adapter reports (com.applovin.mediation.adapter.MaxAdapterError). Called members only.
package com.applovin.mediation.adapter;

public class MaxAdapterError {
    public static final MaxAdapterError INTERNAL_ERROR = new MaxAdapterError(-5209);

    private final int code;

    public MaxAdapterError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "MaxAdapterError{code=" + code + "}";
    }
}
