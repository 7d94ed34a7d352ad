/*
 * Shows league detail pages inside a WebView and loads team logos over HTTP. The WebView client
 * intercepts every request. Same-origin GETs for detail pages are fetched by fetchDetail with the
 * user's token. Assets and medienbild.php are left to the WebView. Everything else gets the
 * unavailable placeholder. sameOrigin and isDetail decide which URLs pass, and detailId restricts
 * ids to plain positive numbers.
 */
package de.telvarel.bremen

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.viewinterop.AndroidView
import java.io.FilterInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun TeamLogo(server: String, id: String, modifier: Modifier) {
    // Nothing is drawn while the logo loads or when loading fails.
    rememberTeamImage(server, id)?.let { Image(it, null, modifier) }
}

@Composable
fun rememberTeamImage(server: String, id: String): ImageBitmap? = key(server, id) {
    val image by produceState<ImageBitmap?>(null, server, id) {
        // Ids that fail detailId never reach a URL, and the image stays null, e.g. "0" or "12a".
        if (!id.matches(detailId)) return@produceState
        value = withContext(Dispatchers.IO) {
            try {
                (URL("${validatedServer(server)}medienbild.php?typ=team&id=$id")
                    .openConnection() as HttpURLConnection).run {
                    try {
                        // Redirects are not followed, so the logo is only read from the validated
                        // server. Connect and read each wait at most 5 seconds.
                        instanceFollowRedirects = false; connectTimeout = 5000; readTimeout = 5000
                        // Any status other than 200, or bytes BitmapFactory cannot decode, give
                        // null.
                        if (responseCode != 200) null
                        else inputStream.use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
                    } finally { disconnect() }
                }
            } catch (e: IOException) { null }
        }
    }
    image
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun ColumnScope.LeagueDetailScreen(
    credentials: Credentials,
    path: String,
    showBack: Boolean = true,
    onClose: () -> Unit,
) {
    // isDetail and sameOrigin compare every URL against this base, which is only rebuilt when the
    // server changes.
    val base = remember(credentials.server) { Uri.parse(validatedServer(credentials.server)) }
    val webView = remember { mutableStateOf<WebView?>(null) }
    // Steps back in the WebView history first. It closes the screen when there is no history or no
    // view yet.
    fun back() { webView.value?.takeIf(WebView::canGoBack)?.goBack() ?: onClose() }
    BackHandler(showBack) { back() }
    if (showBack) LigaBack(::back)
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                // Pages are never served from cache, and file and content URLs cannot be opened.
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                webViewClient = object : WebViewClient() {
                    // Subframe navigations are always cancelled. Main-frame ones continue only for
                    // detail URLs.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                        if (!request.isForMainFrame) true else !isDetail(base, request.url)

                    // Pages are fetched by the app itself; only allowed detail pages and their assets load.
                    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                        val url = request.url
                        return when {
                            // Non-GET requests and requests to other origins always get the
                            // placeholder.
                            request.method != "GET" || !sameOrigin(base, url) -> unavailable()
                            request.isForMainFrame -> if (!isDetail(base, url)) unavailable()
                            else fetchDetail(url, credentials.token)
                            // Returning null lets the WebView load these itself, without the
                            // Authorization header.
                            url.path.orEmpty().startsWith(base.path.orEmpty() + "assets/") ||
                                url.path == base.path.orEmpty() + "medienbild.php" -> null
                            else -> unavailable()
                        }
                    }
                }
                // Set before loadUrl so back() can reach the view as soon as a page exists.
                webView.value = this
                // The first load also passes through shouldInterceptRequest, so a path that is not
                // a detail URL shows the placeholder.
                loadUrl(base.toString() + path)
            }
        },
        onRelease = WebView::destroy,
        modifier = Modifier.fillMaxWidth().weight(1f),
    )
}

/**
 * Uri.getPort is -1 when no port is written, so an explicit default port does not match an omitted
 * one.
 */
internal fun sameOrigin(base: Uri, url: Uri) = url.isHierarchical && base.scheme == url.scheme &&
    base.host == url.host && base.port == url.port &&
    url.userInfo == null

// Team profiles, single player pages and the rules tab are the only pages that may be shown.
internal fun isDetail(base: Uri, url: Uri): Boolean {
    if (!sameOrigin(base, url)) return false
    val root = base.path.orEmpty()
    if (url.path == root + "teamprofil.php")
        // Needs exactly one saisonteam value. For example, saisonteam=42 passes, but a repeated or
        // missing one fails.
        return url.getQueryParameters("saisonteam").singleOrNull()?.matches(detailId) == true
    if (url.path != root + "liga.php") return false
    // tab must appear exactly once. The spieler tab needs one numeric spieler, and the regeln tab
    // must have none.
    return (url.getQueryParameters("tab") == listOf("spieler") &&
        url.getQueryParameters("spieler").singleOrNull()?.matches(detailId) == true) ||
        (url.getQueryParameters("tab") == listOf("regeln") &&
            url.getQueryParameters("spieler").isEmpty())
}

internal fun fetchDetail(uri: Uri, token: String): WebResourceResponse {
    // The fragment is dropped and ansicht=app is appended, even if the URL already has an ansicht
    // parameter.
    val request = uri.buildUpon().fragment(null).appendQueryParameter("ansicht", "app").build()
    val connection = (URL(request.toString()).openConnection() as HttpURLConnection)
    try {
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
        val status = connection.responseCode
        val stream = when (status) {
            200 -> connection.inputStream
            // The server's page for these errors is still shown. A null errorStream falls through
            // to the placeholder.
            401, 404, 503 -> connection.errorStream
            else -> null
        }
        if (stream != null) {
            // Only the server's Content-Security-Policy is forwarded, and caching is forbidden.
            val headers = mutableMapOf("Cache-Control" to "no-store")
            connection.getHeaderField("Content-Security-Policy")?.let { headers["Content-Security-Policy"] = it }
            // The connection stays open until the WebView has read the body.
            val body = object : FilterInputStream(stream) {
                override fun close() { try { super.close() } finally { connection.disconnect() } }
            }
            // The type is always text/html in UTF-8, whatever the server sends.
            return WebResourceResponse("text/html", Charsets.UTF_8.name(), status,
                if (status == 200) "OK" else "Fehler", headers, body)
        }
    } catch (e: IOException) {
    }
    // Reached for other statuses, a missing stream or an IOException.
    connection.disconnect()
    return unavailable()
}

internal fun unavailable() = WebResourceResponse(
    "text/plain", Charsets.UTF_8.name(), "Die Ansicht ist gerade nicht verfügbar.".byteInputStream())

/**
 * Matches a whole string of 1 to 19 digits without a leading zero, e.g. 7 or 1234, but not 0 or
 * 007.
 */
val detailId = Regex("""[1-9][0-9]{0,18}""")
