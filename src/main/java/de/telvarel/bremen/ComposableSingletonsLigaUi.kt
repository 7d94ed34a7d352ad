/*
 * Holds shared Compose lambdas for the league UI: a banner that sizes itself from the width its
 * BoxWithConstraints parent offers, and a back-button label made of an icon and text. Both are
 * built once and reused, so they hold no state of their own.
 */
package de.telvarel.bremen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn

internal object ComposableSingletonsLigaUi {
    /**
     * Example: a width of 360dp gives 360 / 3.17 ≈ 113.6dp, which is kept. A width of 200dp gives
     * about 63dp, which is raised to 78dp. A width of 500dp gives about 157.7dp, which is capped
     * at 128dp.
     */
    internal val banner: @Composable BoxWithConstraintsScope.() -> Unit = @Composable {
        // Banner height follows the available width, bounded to a sensible range.
        val height = (maxWidth / 3.17f).coerceIn(78.dp, 128.dp)
        // Crop fills the computed box and cuts off parts of the image that don't fit its ratio;
        // clip rounds the corners with the theme's medium shape.
        Image(painter = painterResource(R.drawable.liga_banner), contentDescription = "Offene Telvarel Bremen", modifier = Modifier.fillMaxWidth().height(height).clip(MaterialTheme.shapes.medium), contentScale = ContentScale.Crop)
    }
    internal val backLabel: @Composable RowScope.() -> Unit = @Composable {
        // The description is null, so accessibility services skip the icon and read the "Zurück"
        // text beside it.
        Icon(painter = painterResource(R.drawable.ic_liga_back), contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Zurück")
    }
}
