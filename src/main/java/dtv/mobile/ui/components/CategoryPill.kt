/*
 * Draws a clickable, circle-shaped text pill whose fill, text color and shadow depend on whether
 * it is selected and whether the theme background is dark.
 */
package dtv.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun CategoryPill(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The theme counts as dark when background luminance is below 0.5; for example, a near-black
    // background has luminance near 0, so it takes the dark grays.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val accentGlow = MaterialTheme.colorScheme.primary

    // A selected pill always uses the primary color whatever the theme; only unselected pills
    // switch gray by isDark.
    val pillBg = if (selected) accentGlow else if (isDark) Color(0xFF252525) else Color(0xFFE5E7EB)
    // Selected text is fixed black on the primary fill.
    val textColor = if (selected) Color.Black else if (isDark) Color(0xFF9CA3AF) else Color(0xFF6B7280)

    // Clipping before clickable keeps the press effect inside the circle shape.
    Surface(
        modifier = modifier
            .clip(CircleShape)
            .clickable(onClick = onClick),
        shape = CircleShape,
        color = pillBg,
        shadowElevation = if (selected) 10.dp else 0.dp
    ) {
        Box(
            modifier = Modifier
                .background(Color.Transparent)
                .padding(horizontal = 18.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = label,
                color = textColor,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Black)
            )
        }
    }
}
