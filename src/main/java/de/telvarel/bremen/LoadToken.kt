/*
 * Logs in through LigaApi, trimming only the email, and returns the resulting string.
 */
package de.telvarel.bremen

import androidx.compose.runtime.MutableState

fun loadToken(loginApi: LigaApi, emailState: MutableState<String>, passwordState: MutableState<String>): String =
    loginApi.login(emailState.value.trim(), passwordState.value)
