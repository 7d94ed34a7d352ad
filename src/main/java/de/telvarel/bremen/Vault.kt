package de.telvarel.bremen

import android.content.Context

/**
 * The saved session: server, token and the result outbox, in the app's private preferences
 * ("vault", kept out of backups by xml/data_extraction_rules). Every call reads or writes the
 * stored values, and commit returns only once they are written.
 */
class Vault(context: Context) {
    private val prefs = context.getSharedPreferences("vault", Context.MODE_PRIVATE)

    fun load(): Credentials? {
        val server = prefs.getString("server", null) ?: return null
        val token = prefs.getString("token", null) ?: return null
        return Credentials(server, token, prefs.getString("pending", null), prefs.getBoolean("pending_rejected", false))
    }

    fun save(credentials: Credentials) {
        prefs.edit()
            .putString("server", credentials.server)
            .putString("token", credentials.token)
            .putString("pending", credentials.pending)
            .putBoolean("pending_rejected", credentials.pendingRejected)
            .commit()
    }

    fun clear() {
        prefs.edit().clear().commit()
    }
}
