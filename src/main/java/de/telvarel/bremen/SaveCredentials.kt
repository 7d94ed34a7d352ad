/*
 * Hands the given credentials to the vault's save method unchanged.
 */
package de.telvarel.bremen

fun saveCredentials(vault: Vault, saved: Credentials) {
    vault.save(saved)
}
