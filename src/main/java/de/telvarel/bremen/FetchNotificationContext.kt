/*
 * Makes the same context call as fetchContext, under its own name.
 */
package de.telvarel.bremen

import org.json.JSONObject

internal suspend fun fetchNotificationContext(current: Credentials): JSONObject =
    LigaApi(current).context()
