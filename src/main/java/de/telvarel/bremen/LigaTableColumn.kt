/*
 * Table column spec; fullLabel defaults to label when not given.
 */
package de.telvarel.bremen

import androidx.compose.ui.unit.Dp

data class LigaTableColumn(
    val label: String,
    val width: Dp,
    val numeric: Boolean = true,
    val fullLabel: String = label
)
