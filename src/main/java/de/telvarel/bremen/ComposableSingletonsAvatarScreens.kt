/*
 * Holds the avatar screens' fixed German labels as Compose lambdas, each built once and reused on
 * every recomposition. Only serverLabel has no receiver; the others run inside a RowScope, such as
 * a button's content.
 */
package de.telvarel.bremen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAvatarScreens {
    /**
     * Has no receiver, so it fits slots that are not row content, such as a field label.
     */
    internal val serverLabel: @Composable () -> Unit = @Composable { Text("Serveradresse") }
    internal val openEditor: @Composable RowScope.() -> Unit = @Composable { Text("Avatar-Generator öffnen") }
    internal val reload: @Composable RowScope.() -> Unit = @Composable { Text("Erneut laden") }
    internal val changeServer: @Composable RowScope.() -> Unit = @Composable { Text("Serveradresse ändern") }
}
