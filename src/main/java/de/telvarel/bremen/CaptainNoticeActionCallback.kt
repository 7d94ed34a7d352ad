/*
 * Gives a screen a plain (JSONObject) -> Unit to send with. The instance only holds the shared
 * states, and invoke passes all of them with the request to playerAction, so notices, busy and
 * reloads behave as for every other player write.
 */
package de.telvarel.bremen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CaptainNoticeActionCallback(private val scope: CoroutineScope, private val credentials: MutableState<Credentials?>, private val busy: MutableState<Boolean>, private val transferLink: MutableState<String?>, private val notice: MutableState<String>, private val noticeError: MutableState<Boolean>, private val teamFormRevision: MutableIntState, private val screen: MutableState<String>, private val playerData: MutableState<JSONObject?>, private val personalData: MutableState<JSONObject?>, private val context: MutableState<JSONObject?>) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        // If the request's action is transfer_link, transferLink is also filled from the
        // response's link.
        playerAction(scope, credentials, busy, transferLink, notice, noticeError, teamFormRevision, screen, playerData, personalData, context, json)
    }
}
