/*
 * Failure carrying an AuthFailure reason, with optional HTTP status and message.
 */
package com.bravilia.aa.nativeapp

class AuthException(
    val reason: AuthFailure,
    val statusCode: Int? = null,
    val responseMessage: String? = null,
) : Exception()
