/*
 * Draws a table of string rows beneath a header row, sizing each column from its declared width
 * scaled up by the system font scale. When the columns need more room than the screen offers, the
 * table scrolls horizontally and a hint appears above it. Otherwise the spare width goes to one
 * text column so the rows fill the frame. Header and data cells carry collection semantics so
 * accessibility services can report row and column positions. A caller can replace the default
 * text of any column by supplying a composable keyed by that column's index.
 */
package de.telvarel.bremen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CollectionInfo
import androidx.compose.ui.semantics.CollectionItemInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.collectionInfo
import androidx.compose.ui.semantics.collectionItemInfo
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Each row must hold at least columns.size strings, because every cell reads row[index]. Each
 * customCells lambda receives the zero-based data row index and that row's string for its column.
 */
@Composable
fun LigaDataTable(
    columns: List<LigaTableColumn>,
    rows: List<List<String>>,
    customCells: Map<Int, @Composable (rowIndex: Int, value: String) -> Unit> = emptyMap(),
) {
    val scheme = MaterialTheme.colorScheme
    // The scale is clamped at 1, so larger text widens the columns but smaller text never narrows
    // them; for example, a 48.dp column at font scale 1.3 becomes 62.4.dp.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    val widths = columns.map { it.width * fontScale }
    // This is the sum of the scaled widths; it is 0.dp when there are no columns.
    val naturalWidth = widths.fold(0.dp) { total, width -> total + width }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val availableWidth = maxWidth
        // For example, 360.dp available against 300.dp natural gives 60.dp extra; an overflowing
        // table gets 0.dp.
        val extraWidth = (availableWidth - naturalWidth).coerceAtLeast(0.dp)
        // The first non-numeric column absorbs any spare width.
        val flexColumn = columns.indexOfFirst { !it.numeric }
        // If every column is numeric, flexColumn is -1 and matches no index, so no column grows
        // and the spare width stays blank at the end of each row.
        val contentWidths = widths.mapIndexed { index, width ->
            width + if (index == flexColumn) extraWidth else 0.dp
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The hint appears only when the scrollable content is wider than the viewport, which
            // is the only case with anything to swipe.
            if (naturalWidth > availableWidth) {
                Text(
                    "Weitere Spalten durch Wischen",
                    style = MaterialTheme.typography.bodySmall,
                    color = scheme.onSurfaceVariant,
                )
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.small,
                border = BorderStroke(1.dp, scheme.outlineVariant),
            ) {
                // Taking the larger width lets rows stretch to the frame when the table is narrow
                // and run past it when it is wide. With a flex column, the content widths add up
                // to exactly this value in both cases.
                Column(
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState())
                        .width(maxOf(availableWidth, naturalWidth))
                        .semantics {
                            // The row count includes the header, which is why data cells report
                            // rowIndex + 1 below.
                            collectionInfo = CollectionInfo(
                                rowCount = rows.size + 1,
                                columnCount = columns.size,
                            )
                        },
                    verticalArrangement = Arrangement.Top,
                ) {
                // The header row shares contentWidths with the data rows, so its labels stay
                // aligned over their columns.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(scheme.surfaceVariant),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    columns.forEachIndexed { index, column ->
                        Text(
                            column.label,
                            modifier = Modifier
                                .width(contentWidths[index])
                                .padding(horizontal = 6.dp, vertical = 12.dp)
                                .semantics {
                                    heading()
                                    collectionItemInfo = CollectionItemInfo(
                                        rowIndex = 0,
                                        rowSpan = 1,
                                        columnIndex = index,
                                        columnSpan = 1,
                                    )
                                    // Screen readers get the longer label only when it differs,
                                    // which avoids announcing the same text twice.
                                    if (column.fullLabel != column.label) {
                                        contentDescription = column.fullLabel
                                    }
                                },
                            style = MaterialTheme.typography.labelMedium,
                            textAlign = if (column.numeric) TextAlign.End else TextAlign.Start,
                        )
                    }
                }
                rows.forEachIndexed { rowIndex, row ->
                    HorizontalDivider()
                    // Rows alternate in colour: even indices use the surface colour, and odd ones
                    // use surfaceVariant at 35% alpha.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (rowIndex % 2 == 0) scheme.surface else scheme.surfaceVariant.copy(alpha = 0.35f)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        columns.forEachIndexed { index, column ->
                            Box(
                                modifier = Modifier
                                    .width(contentWidths[index])
                                    .padding(horizontal = 6.dp, vertical = 8.dp)
                                    .semantics {
                                        collectionItemInfo = CollectionItemInfo(
                                            rowIndex = rowIndex + 1,
                                            rowSpan = 1,
                                            columnIndex = index,
                                            columnSpan = 1,
                                        )
                                    },
                                contentAlignment = if (column.numeric) Alignment.CenterEnd else Alignment.CenterStart,
                            ) {
                                // A custom cell replaces only the text. It still sits inside the
                                // Box, so it keeps the column width, padding, alignment and
                                // semantics.
                                val custom = customCells[index]
                                if (custom != null) {
                                    custom(rowIndex, row[index])
                                } else {
                                    // Numeric columns are end-aligned at normal weight, while text
                                    // columns are start-aligned and semibold.
                                    Text(
                                        row[index],
                                        textAlign = if (column.numeric) TextAlign.End else TextAlign.Start,
                                        style = MaterialTheme.typography.bodyMedium,
                                        fontWeight = if (column.numeric) FontWeight.Normal else FontWeight.SemiBold,
                                    )
                                }
                            }
                        }
                    }
                }
                }
            }
        }
    }
}
