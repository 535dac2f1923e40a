/*
 * Gives names to HTTP status codes as mutable integer properties of one singleton object.
 */
package com.evtavio.sdk.utils

object ApiStatusCodes {
    var INVALID_REQUEST_BODY: Int = 400
    var AD_NOT_FOUND: Int = 404
    var OK_CODE: Int = 200
    var SUCCESS_CODE: Int = 201
    var NO_AD_AVAILABLE: Int = 204
    var INCORRECT_API: Int = 401
    var FREQUENCY_CAP_REACHED: Int = 429
}
