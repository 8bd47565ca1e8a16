/*
 * Exception type pairing an error message with an integer status.
 */
package com.zentemex.lekora.live

/**
 * Status stays 0 unless the thrower passes one.
 */
class ApiException(message: String, val status: Int = 0) : Exception(message)
