/*
 * Holds the league table screen's fixed labels and its refresh icon as Compose lambdas that are
 * created once and shared. Most run in a RowScope for button content. The no-season note runs in a
 * ColumnScope, and the two plain lambdas fill slots without a layout receiver.
 */
package de.telvarel.bremen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

internal object ComposableSingletonsLeagueTableScreen {
    internal val serverLabel: @Composable () -> Unit = @Composable { Text("Serveradresse") }
    internal val loadTable: @Composable RowScope.() -> Unit = @Composable { Text("Tabelle laden") }
    internal val changeServer: @Composable RowScope.() -> Unit = @Composable { Text("Serveradresse ändern") }
    /**
     * ColumnScope receiver, so this note is placed as column content rather than inside a button
     * row.
     */
    internal val noPublicSeason: @Composable ColumnScope.() -> Unit = @Composable { Text("Es ist noch keine öffentliche Saison verfügbar.") }
    internal val refreshTable: @Composable RowScope.() -> Unit = @Composable { Text("Tabelle aktualisieren") }
    internal val refreshPlayerStats: @Composable RowScope.() -> Unit = @Composable { Text("Spielerstatistiken aktualisieren") }
    /**
     * Loads the vector from resources on each composition; the description is what accessibility
     * services read for this icon.
     */
    internal val refreshIcon: @Composable () -> Unit = @Composable { Icon(painter = painterResource(R.drawable.ic_liga_refresh), contentDescription = "Daten aktualisieren") }
}
