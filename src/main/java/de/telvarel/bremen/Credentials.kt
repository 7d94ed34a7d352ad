/*
 * Server and token passed to LigaApi, plus optional pending value and rejection flag.
 */
package de.telvarel.bremen

data class Credentials(
    val server: String,
    val token: String,
    val pending: String? = null,
    val pendingRejected: Boolean = false
)
