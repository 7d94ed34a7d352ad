/*
 * Reads an image from a content URI into memory in chunks while enforcing a size cap, then uploads
 * the bytes as the given kind of team image.
 */
package de.telvarel.bremen

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream

internal suspend fun readAndUploadTeamImage(appContext: Context, uri: Uri, current: Credentials, teamId: String, kind: String) {
    // A null stream becomes an exception with a user-facing message.
    val input = appContext.contentResolver.openInputStream(uri)
        ?: throw IllegalArgumentException("Das Bild konnte nicht geöffnet werden.")
    val output = ByteArrayOutputStream()
    // use closes the stream even when the size check throws.
    input.use {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = it.read(buffer)
            if (read < 0) break
            // Images are limited to 6 MB
            if (output.size() + read > 6291456) {
                throw IllegalArgumentException("Das Bild darf höchstens 6 MB groß sein.")
            }
            output.write(buffer, 0, read)
        }
    }
    // The upload starts only after the whole stream is read and closed.
    LigaApi(current).uploadTeamImage(teamId, kind, output.toByteArray())
}
