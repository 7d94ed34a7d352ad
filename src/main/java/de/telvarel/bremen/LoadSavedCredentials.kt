/*
 * Returns whatever credentials the vault loads, or null when it yields none.
 */
package de.telvarel.bremen

internal suspend fun loadSavedCredentials(vault: Vault): Credentials? = vault.load()
