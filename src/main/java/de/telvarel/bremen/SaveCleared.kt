/*
 * Stores the given credentials by passing them to the vault's save.
 */
package de.telvarel.bremen

suspend fun saveCleared(vault: Vault, cleared: Credentials) {
	vault.save(cleared)
}
