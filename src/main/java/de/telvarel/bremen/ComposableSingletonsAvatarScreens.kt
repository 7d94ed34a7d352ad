package de.telvarel.bremen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed labels for the avatar screens, held as object fields so each lambda is created once and
 * shared.
 */
internal object ComposableSingletonsAvatarScreens {
    internal val lambda_1: @Composable () -> Unit = @Composable { Text("Serveradresse") }
    internal val lambda_2: @Composable RowScope.() -> Unit = @Composable { Text("Avatar-Generator öffnen") }
    internal val lambda_3: @Composable RowScope.() -> Unit = @Composable { Text("Erneut laden") }
    internal val lambda_4: @Composable RowScope.() -> Unit = @Composable { Text("Serveradresse ändern") }
}
