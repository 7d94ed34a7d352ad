/*
 * Forwards to the vault's clear call as a suspending top-level function.
 */
package de.telvarel.bremen

internal suspend fun clearVault(vault: Vault) { vault.clear() }
