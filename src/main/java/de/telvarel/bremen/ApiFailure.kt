/*
 * Failure carrying a numeric status; Throwable.message() shows its message to the user unchanged.
 */
package de.telvarel.bremen

internal class ApiFailure(val status: Int, message: String): Exception(message)
