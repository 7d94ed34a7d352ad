/*
 * Supplies a dark Material 3 look and a set of shared Compose building blocks for the app's pages.
 * LigaTheme installs the palette, corner shapes and type scale. LigaShell frames each page with an
 * optional bottom navigation bar, a gradient backdrop and a width-capped content column. The
 * remaining composables are the hero, headings, panels, notices, fields, actions, badges,
 * drop-down and checkbox that pages put into that column. Most of them read MaterialTheme, so they
 * only get this look inside LigaTheme. LigaShell, LigaHero and LigaBadge use ligaColors or the
 * palette constants directly, so those colors stay fixed either way.
 */
package de.telvarel.bremen

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Base palette shared by the color scheme and by components that paint directly: Night is the page
 * background, Panel the normal surface, Raised a lifted surface, and Border the outline on panels
 * and dividers.
 */
private val Night = Color(0xFF0D0912)
private val Panel = Color(0xFF1C1526)
private val Raised = Color(0xFF2A2037)
private val Lilac = Color(0xFFC7A9EF)
private val Border = Color(0xFF44374F)
private val Ink = Color(0xFFFBF8FD)
private val Muted = Color(0xFFD4CBDD)

/**
 * Builds a sans-serif style from whole sp values: readingStyle(16, 23) gives 16sp text on 23sp
 * lines, with the weight defaulting to normal.
 */
private fun readingStyle(
    size: Int,
    line: Int,
    weight: FontWeight = FontWeight.Normal,
) = TextStyle(
    fontSize = size.sp,
    fontWeight = weight,
    fontFamily = FontFamily.SansSerif,
    lineHeight = line.sp,
)

/**
 * Dark scheme with all container and surface slots mapped onto the palette, so Material components
 * that pick surfaceContainer variants still land on Panel, Raised or Night.
 */
private val ligaColors = darkColorScheme(
    primary = Lilac,
    onPrimary = Color(0xFF231237),
    primaryContainer = Color(0xFF45315E),
    onPrimaryContainer = Color(0xFFEADBFF),
    secondary = Color(0xFFEDE8F1),
    onSecondary = Night,
    secondaryContainer = Raised,
    onSecondaryContainer = Color(0xFFEDE8F1),
    tertiary = Color(0xFFFFE08A),
    onTertiary = Night,
    background = Night,
    onBackground = Ink,
    surface = Panel,
    onSurface = Ink,
    surfaceVariant = Raised,
    onSurfaceVariant = Muted,
    error = Color(0xFFFFB9CD),
    onError = Color(0xFF440B21),
    errorContainer = Color(0xFF3C1727),
    onErrorContainer = Color(0xFFFFD9E4),
    outline = Color(0xFF807189),
    outlineVariant = Border,
    surfaceContainer = Panel,
    surfaceContainerHigh = Raised,
    surfaceContainerHighest = Raised,
    surfaceContainerLow = Panel,
    surfaceContainerLowest = Night,
)

/**
 * The type scale LigaHero, LigaHeading and the labels read. headlineLarge is black italic with
 * tightened spacing for hero titles. labelSmall is widely spaced for eyebrow labels.
 */
private val ligaTypography = Typography(
    headlineLarge = readingStyle(34, 39, FontWeight.Black).copy(
        fontStyle = FontStyle.Italic,
        letterSpacing = (-0.6).sp,
    ),
    headlineMedium = readingStyle(27, 33, FontWeight.Bold),
    titleLarge = readingStyle(22, 28, FontWeight.Bold),
    titleMedium = readingStyle(16, 22, FontWeight.Bold),
    titleSmall = readingStyle(14, 20, FontWeight.SemiBold),
    bodyLarge = readingStyle(16, 23),
    bodyMedium = readingStyle(14, 21),
    bodySmall = readingStyle(12, 17),
    labelLarge = readingStyle(14, 20, FontWeight.SemiBold),
    labelMedium = readingStyle(12, 16, FontWeight.SemiBold),
    labelSmall = readingStyle(11, 16, FontWeight.Bold).copy(letterSpacing = 1.2.sp),
)

/**
 * Wraps content in MaterialTheme. The shape sizes are used by these components: extraSmall by
 * badges, small by notices, fields, actions and Choice, medium by panels, and large by the hero.
 */
@Composable
fun LigaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = ligaColors,
        shapes = Shapes(
            extraSmall = RoundedCornerShape(8.dp),
            small = RoundedCornerShape(12.dp),
            medium = RoundedCornerShape(16.dp),
            large = RoundedCornerShape(20.dp),
            extraLarge = RoundedCornerShape(24.dp),
        ),
        typography = ligaTypography,
        content = content,
    )
}

/**
 * Page frame. page keys the content and decides whether it scrolls and shows the banner.
 * destination marks the selected tab. showNavigation hides the whole bar. navigationEnabled greys
 * out every tab at once while keeping the bar in place.
 */
@Composable
fun LigaShell(
    page: String,
    destination: LigaDestination,
    showNavigation: Boolean,
    navigationEnabled: Boolean,
    onNavigate: (LigaDestination) -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Scaffold(
        containerColor = Night,
        bottomBar = {
            if (showNavigation) {
                // The divider sits in a column above the bar so it stays attached to the bar and
                // disappears together with it.
                Column {
                    HorizontalDivider(color = Border)
                    NavigationBar(
                        modifier = Modifier.heightIn(min = 68.dp),
                        containerColor = Panel,
                        tonalElevation = 0.dp,
                    ) {
                        // Built once per bar and shared by all items, so only the selection
                        // indicator color differs from the Material defaults.
                        val itemColors = NavigationBarItemDefaults.colors(
                            indicatorColor = ligaColors.primaryContainer,
                        )
                        // One tab per LigaDestination entry, in declaration order. The icon has no
                        // content description because the text label beside it already names the
                        // tab.
                        LigaDestination.entries.forEach { item ->
                            NavigationBarItem(
                                selected = destination == item,
                                onClick = { onNavigate(item) },
                                enabled = navigationEnabled,
                                icon = {
                                    Icon(painterResource(item.icon), contentDescription = null)
                                },
                                label = { Text(item.label) },
                                colors = itemColors,
                            )
                        }
                    }
                }
            }
        },
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Raised, Night),
                        endY = 760f,
                    ),
                )
                .padding(innerPadding)
                .imePadding(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Keyed by page so each page starts with its own scroll state.
            key(page) {
                // Avatar and league detail pages lay out their own content without outer scroll or banner.
                val scrollable = page != "avatar" && page != "league-detail"
                // The column is capped at 640dp and centred by the box's TopCenter alignment.
                // verticalScroll comes before the padding, so the padding scrolls with the content
                // instead of staying fixed.
                Column(
                    modifier = Modifier
                        .widthIn(max = 640.dp)
                        .fillMaxSize()
                        .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The banner is drawn as the first child ahead of content(), so it scrolls
                    // away with the page.
                    if (scrollable) LigaBanner()
                    content()
                }
            }
        }
    }
}

/**
 * Brand banner that swaps to a compact drawable on narrow widths.
 */
@Composable
private fun LigaBanner() {
    // The shell's column gives the banner at most 640dp less its 16dp padding on each side.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // maxWidth is the window width capped at 640dp, less 32dp of padding. A 411dp phone gives
        // 379dp and the compact art. The wide art needs a window of at least 632dp, which gives
        // 600dp.
        val drawable = if (maxWidth < 600.dp) {
            R.drawable.brand_liga_banner_compact
        } else {
            R.drawable.brand_liga_banner
        }
        Image(
            painter = painterResource(drawable),
            contentDescription = stringResource(R.string.brand),
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth,
        )
    }
}

/**
 * Top card for a page. A background image, a darkening scrim and a text column are stacked in one
 * Box. The images and scrim use matchParentSize, so they do not size the box; the card's height
 * follows the text column alone.
 */
@Composable
fun LigaHero(
    label: String,
    title: String,
    subtitle: String,
    teamBanner: ImageBitmap? = null,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = Panel,
        border = BorderStroke(1.dp, Border),
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            // Without a team banner, the bundled backdrop drawable fills the card instead.
            if (teamBanner == null) {
                Image(
                    painter = painterResource(R.drawable.liga_backdrop),
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Image(
                    bitmap = teamBanner,
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // Left-to-right scrim whose first hex byte is alpha. The default backdrop is nearly
            // opaque behind the text and fades toward the right. A team banner gets a lighter,
            // more even scrim, so more of the picture shows.
            Box(
                Modifier
                    .matchParentSize()
                    .background(
                        Brush.horizontalGradient(
                            if (teamBanner == null) {
                                listOf(
                                    Color(0xFA1C1526),
                                    Color(0xDB1C1526),
                                    Color(0x7022192C),
                                )
                            } else {
                                listOf(
                                    Color(0xD91C1526),
                                    Color(0xB81C1526),
                                    Color(0x9922192C),
                                )
                            },
                        ),
                    ),
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The text sits above the scrim in drawing order, so it stays readable over either
                // image.
                LigaEyebrow(label)
                Text(
                    title,
                    style = MaterialTheme.typography.headlineLarge,
                    modifier = Modifier.semantics { heading() },
                )
                // Reads ligaColors directly, so the subtitle keeps this color even outside
                // LigaTheme.
                Text(subtitle, color = ligaColors.onSurfaceVariant)
            }
        }
    }
}

/**
 * Small primary-colored caption placed above titles, as LigaHero does.
 */
@Composable
fun LigaEyebrow(label: String) {
    Text(
        label,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Section title marked as a heading for accessibility services. A null subtitle is omitted, but an
 * empty string still adds an empty line and its 4dp spacing.
 */
@Composable
fun LigaHeading(title: String, subtitle: String? = null) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            title,
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.semantics { heading() },
        )
        subtitle?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Bordered card. fillMaxWidth is appended after the caller's modifier, so width limits the caller
 * sets earlier in the chain still apply. emphasized switches the fill from Panel to Raised.
 */
@Composable
fun LigaPanel(
    modifier: Modifier = Modifier,
    emphasized: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = if (emphasized) Raised else Panel,
        border = BorderStroke(1.dp, Border),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * Full-width message box. error swaps the secondary container pair for the error container pair,
 * and the text inherits the matching content color from the Surface.
 */
@Composable
fun LigaNotice(text: String, error: Boolean = false) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        color = if (error) colors.errorContainer else colors.secondaryContainer,
        contentColor = if (error) colors.onErrorContainer else colors.onSecondaryContainer,
    ) {
        Text(
            text,
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Back link with a fixed German label. Padding exists only at the end, so the text lines up with
 * the page's left content edge.
 */
@Composable
fun LigaBack(onClick: () -> Unit, enabled: Boolean = true) {
    TextButton(
        onClick = onClick,
        enabled = enabled,
        contentPadding = PaddingValues(end = 12.dp),
    ) {
        Text("‹ Zurück", style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Thin wrapper around OutlinedTextField that adds the small shape. Passing a modifier replaces the
 * fillMaxWidth default, so callers who want full width must include it themselves.
 */
@Composable
fun LigaField(
    value: String,
    onValueChange: (String) -> Unit,
    label: @Composable () -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    singleLine: Boolean = false,
    enabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        label = label,
        keyboardOptions = keyboardOptions,
        visualTransformation = visualTransformation,
        singleLine = singleLine,
        shape = MaterialTheme.shapes.small,
    )
}

/**
 * Full-row tappable entry with a trailing chevron. When disabled, the Surface ignores taps, and
 * both the title and the icon are dimmed to Muted at 55% alpha.
 */
@Composable
fun LigaAction(
    title: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        shape = MaterialTheme.shapes.small,
        color = Color.Transparent,
    ) {
        val contentColor = (if (enabled) {
            MaterialTheme.colorScheme.onSurface
        } else {
            Muted.copy(alpha = 0.55f)
        })
        // The 48dp minimum height keeps the row a usable touch target. The title's weight pushes
        // the chevron to the far end.
        Row(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
                color = contentColor,
                modifier = Modifier.weight(1f),
            )
            Icon(
                painter = painterResource(R.drawable.ic_liga_next),
                contentDescription = null,
                tint = contentColor,
            )
        }
    }
}

/**
 * Compact tag. highlighted uses the primary container colors; otherwise Raised with Muted text.
 */
@Composable
fun LigaBadge(label: String, highlighted: Boolean = false) {
    Surface(
        shape = MaterialTheme.shapes.extraSmall,
        color = if (highlighted) ligaColors.primaryContainer else Raised,
        contentColor = if (highlighted) {
            ligaColors.onPrimaryContainer
        } else {
            Muted
        },
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Labelled drop-down: the button shows the label and the chosen option's text, and picking an
 * entry hands its id to onValue. An id that matches no option shows as "Bitte wählen".
 */
@Composable
fun Choice(
    label: String,
    selected: String,
    options: List<Pair<String, String>>,
    onValue: (String) -> Unit,
) {
    // Menu open state lives only in this Choice instance. The selected value itself is never
    // stored here, so the caller must pass the new id back in as selected.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(
            onClick = { open = true },
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.small,
        ) {
            Column(Modifier.weight(1f)) {
                Text(label, style = MaterialTheme.typography.labelMedium, color = Muted)
                // The first option with a matching id supplies the text. With duplicate ids the
                // later ones never show on the button, and an empty list always shows the
                // placeholder.
                Text(options.firstOrNull { it.first == selected }?.second ?: "Bitte wählen")
            }
            Icon(painterResource(R.drawable.ic_liga_expand), contentDescription = null)
        }
        // The menu is anchored to the surrounding Box. Picking an entry closes it before handing
        // the id to onValue.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (id, text) ->
                DropdownMenuItem(text = { Text(text) }, onClick = { open = false; onValue(id) })
            }
        }
    }
}

/**
 * Only the checkbox itself toggles; the label is plain text beside it and ignores taps.
 */
@Composable
fun LigaCheckbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(label, modifier = Modifier.weight(1f))
    }
}
