/*
 * Stores the given credentials by passing them to the vault's save.
 */
package de.telvarel.bremen

suspend fun saveRejected(vault: Vault, rejected: Credentials) {
	vault.save(rejected)
}
