package de.telvarel.bremen

import java.io.IOException
import java.net.URI

internal fun validatedServer(value: String): String {
    val trimmed = value.trim(); val uri = URI(trimmed)
    require(uri.host != null) { "Bitte eine gültige Serveradresse eingeben." }
    require(uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null) { "Die Serveradresse darf keine Zugangsdaten oder Parameter enthalten." }
    require(uri.scheme == "https") { "Die Serveradresse muss HTTPS verwenden." }
    // A port of -1 means none was given in the address.
    require(uri.port == -1 || uri.port in 1..65535)
    return trimmed.trimEnd('/') + "/"
}

/**
 * The text shown for a failure: the server's or the app's own message, a plain note when the
 * server can't be reached, and a general one for anything else.
 */
internal fun Throwable.message(): String = when {
    this is ApiFailure || this is IllegalArgumentException || javaClass == IOException::class.java -> message
    this is IOException -> "Der Server ist nicht erreichbar. Bitte prüfe die Verbindung."
    else -> null
} ?: "Die Anfrage ist fehlgeschlagen."
