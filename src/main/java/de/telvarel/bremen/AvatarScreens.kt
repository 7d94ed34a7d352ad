/*
 * Shows avatars in two ways: it draws SVG avatar strings as bitmaps off the main thread, and it
 * runs an avatar editor page that the server sends as HTML inside a WebView. The editor takes its
 * server from the credentials, or else from the guest server, or else asks the user for a server
 * address. It then builds a LigaApi and loads the editor payload in an effect that a counter can
 * restart. Every piece of editor state is remembered with the api as key, so changing the server
 * or token resets all of it. Saving runs JavaScript in the page to collect the chosen values and
 * sends them through api.saveAvatar.
 */
package de.telvarel.bremen

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.createBitmap
import com.caverock.androidsvg.SVG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

@Composable
fun AvatarThumbnail(svg: String, modifier: Modifier) {
    // Keyed on svg, so a new string renders again. The value starts as null and stays null if
    // parsing or rendering throws, because runCatching turns the failure into null.
    val bitmap = produceState<ImageBitmap?>(null, svg) {
        value = withContext(Dispatchers.Default) {
            runCatching {
                val svgDocument = SVG.getFromString(svg)
                // Non-positive sizes fall back to defaults. A missing height takes the width, so
                // an SVG with neither size renders at 160 by 160. toInt truncates, so 48.7 becomes
                // 48.
                val width = svgDocument.documentWidth.toInt().takeIf { it > 0 } ?: 160
                val height = svgDocument.documentHeight.toInt().takeIf { it > 0 } ?: width
                val image = createBitmap(width, height)
                svgDocument.renderToCanvas(Canvas(image))
                image.asImageBitmap()
            }.getOrNull()
        }
    }.value
    // Nothing is drawn until rendering finishes, or at all if it failed.
    bitmap?.let { Image(bitmap = it, contentDescription = null, modifier = modifier) }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ColumnScope.AvatarEditorScreen(
    credentials: Credentials?,
    guestServer: String,
    serverInput: String,
    onServerInput: (String) -> Unit,
    onGuestServer: (String) -> Unit,
) {
    LigaHeading("Kicker-Avatar")
    // A server in the credentials wins over the guest server.
    val server = credentials?.server ?: guestServer
    if (server.isBlank()) {
        LigaPanel {
            LigaField(
                serverInput,
                onServerInput,
                ComposableSingletonsAvatarScreens.serverLabel,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            // onGuestServer receives the raw input. The button stays disabled while the input is
            // blank.
            Button({ onGuestServer(serverInput) }, enabled = serverInput.isNotBlank(), content = ComposableSingletonsAvatarScreens.openEditor)
        }
        return
    }

    val scope = rememberCoroutineScope()
    // Without credentials the token is orEmpty.
    val api = remember(server, credentials?.token) { LigaApi(Credentials(server, credentials?.token.orEmpty())) }
    var source by remember(api) { mutableStateOf<JSONObject?>(null) }
    // This is a reload counter, not a flag. Raising it restarts the effect below.
    var loading by remember(api) { mutableIntStateOf(0) }
    var error by remember(api) { mutableStateOf<String?>(null) }
    var saved by remember(api) { mutableStateOf(false) }
    var saving by remember(api) { mutableStateOf(false) }
    // Clearing source and error first puts the progress bar back during a reload. For example,
    // after an error the reload button raises loading from 0 to 1, and the effect runs again.
    LaunchedEffect(api, loading) {
        source = null
        error = null
        try {
            source = withContext(Dispatchers.IO) { api.avatarEditor() }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that a key change or leaving the screen stops the load
            // instead of showing up as an error.
            throw exception
        } catch (exception: Exception) {
            error = exception.message()
        }
    }
    error?.let { LigaNotice(it, error = true) }

    // The delegated var is copied to a local so it can be smart-cast after the null check.
    val payload = source
    if (payload == null) {
        if (error == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        } else TextButton({ loading++ }, content = ComposableSingletonsAvatarScreens.reload)
        return
    }
    // The payload must contain html. A missing can_save reads as false.
    val html = payload.getString("html")
    val canSave = payload.optBoolean("can_save")
    // Keyed on html, so a new document starts with no WebView and ready set to false.
    var webView by remember(html) { mutableStateOf<WebView?>(null) }
    var ready by remember(html) { mutableStateOf(false) }

    // A new editor document gets a fresh WebView.
    key(html) {
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.blockNetworkLoads = true
                    webViewClient = object : WebViewClient() {
                        // Requests to avatar.invalid get default handling. Requests to any other
                        // host get an empty response.
                        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                            if (request.url.host == "avatar.invalid") null else WebResourceResponse(null, null, null)

                        // Returning true cancels navigation to any other host.
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                            request.url.host != "avatar.invalid"

                        // ready is false while a page loads and true once it has finished, and the
                        // save button is enabled only when ready is true.
                        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                            ready = false
                        }

                        override fun onPageFinished(view: WebView, url: String?) {
                            ready = true
                        }
                    }
                    // Kept so the save button can run script in this view.
                    webView = this
                    // The base URL gives the document the host avatar.invalid, so relative URLs
                    // resolve to the host that the filters above allow.
                    loadDataWithBaseURL("https://avatar.invalid/", html, "text/html", "UTF-8", null)
                }
            },
            Modifier.fillMaxWidth().weight(1f).clip(MaterialTheme.shapes.medium),
            onRelease = WebView::destroy,
        )
    }

    // The message depends on whether the user is signed in.
    if (!canSave) Text(if (credentials == null) "Melde dich an, um deinen Avatar zu speichern." else "Du kannst deinen Avatar speichern, sobald dein Konto ein Spielerprofil hat.")
    else {
        if (saved && error == null) Text("Avatar gespeichert.")
        Button({
            // Does nothing before the WebView exists.
            val view = webView ?: return@Button
            saving = true
            error = null
            saved = false
            // The script maps each element's data-avatar-select name to its current value.
            // evaluateJavascript passes the result back as a JSON string, for example {"a":"1"}.
            view.evaluateJavascript(
                """(() => {
                    const avatar = {};
                    document.querySelectorAll('[data-avatar-select]').forEach(select => avatar[select.dataset.avatarSelect] = select.value);
                    return avatar;
                })()""",
            ) { result ->
                scope.launch {
                    try {
                        withContext(Dispatchers.IO) {
                            // Parsing happens inside the try, so a result that is not a JSON
                            // object becomes error text.
                            val body = JSONObject(result)
                            api.saveAvatar(body)
                        }
                        saved = true
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Exception) {
                        error = exception.message()
                    } finally {
                        // Runs after both success and failure, so the button is enabled again.
                        saving = false
                    }
                }
            }
        }, Modifier.fillMaxWidth(), enabled = ready && !saving) { Text(if (saving) "Speichert …" else "Avatar speichern") }
    }
}
