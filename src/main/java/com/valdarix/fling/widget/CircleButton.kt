/*
 * Draws a 48 dp circular, clickable box with a centred 24 dp icon. selected picks both the
 * background and the icon tint. enabled turns clicks off and switches the icon to the disabled
 * colour.
 */
package com.valdarix.fling.widget

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/** A round icon button: the active background while [selected]; the icon in the disabled colour while not [enabled]. */
@Composable
fun CircleButton(
    onClick: () -> Unit,
    enabled: Boolean,
    @DrawableRes drawable: Int,
    selected: Boolean,
    colorIconPrimary: Color,
    colorBackgroundPrimary: Color,
    colorBackgroundActive: Color,
    colorContentPrimary: Color,
    colorContentDisable: Color,
) {
    // clip comes before background and clickable, so both the fill and the click feedback stay
    // inside the circle.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(if (selected) colorBackgroundActive else colorBackgroundPrimary)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // With a null content description, accessibility services do not announce the icon.
        Icon(
            painter = painterResource(id = drawable),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = when {
                // Disabled is checked first: a selected but disabled button keeps the active
                // background but shows the disabled icon colour.
                !enabled -> colorContentDisable
                selected -> colorContentPrimary
                else -> colorIconPrimary
            }
        )
    }
}
