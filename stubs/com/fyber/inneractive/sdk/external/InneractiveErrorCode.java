// Stand-in for Fyber's request error codes (com.fyber.inneractive.sdk.external.InneractiveErrorCode).
package com.fyber.inneractive.sdk.external;

/**
 * A subset of Fyber's codes.
 */
public enum InneractiveErrorCode {
    NO_FILL,
    SERVER_INTERNAL_ERROR,
    SERVER_INVALID_RESPONSE,
    CONNECTION_TIMEOUT,
    LOAD_TIMEOUT,
    IN_FLIGHT_TIMEOUT,
    CONNECTION_ERROR,
    SDK_NOT_INITIALIZED,
    SDK_NOT_INITIALIZED_OR_CONFIG_ERROR,
    INVALID_INPUT
}
