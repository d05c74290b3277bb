/*
 * Draws a full-width, pill-shaped button whose background, text and icon colours follow the
 * enabled flag, and which swaps its leading icon for a progress spinner while loading. While
 * loading, the label also switches from defaultText to actionText. The spinner spins endlessly
 * unless a progress fraction is supplied. Clicks reach onClick only while enabled. The caller owns
 * every state flag and must pass new values for the button to change.
 */
package com.valdarix.fling.widget

import androidx.annotation.DrawableRes
import androidx.annotation.FontRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.valdarix.fling.core.ui.R

@Composable
fun ButtonWithLoading(
    modifier: Modifier = Modifier,
    isVisible: Boolean = true,
    onClick: () -> Unit,
    enabled: Boolean = true,
    @DrawableRes iconRes: Int?,
    isLoading: Boolean = false,
    progress: Float? = null,
    defaultText: String,
    actionText: String,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight = FontWeight.W400,
    @FontRes fontRes: Int = R.font.lexend_regular,
    indicatorColor: Color,
    enabledColor: Color,
    disabledColor: Color,
    enabledTextColor: Color,
    disabledTextColor: Color,
    buttonHeight: Dp = 50.dp,
    iconSize: Dp = 20.dp,
    indicatorSize: Dp = 20.dp,
    paddingHorizontal: Dp = 0.dp,
) {
    // Returning early emits nothing, so a hidden button takes no space in its parent, unlike one
    // drawn transparent.
    if (!isVisible) return
    // Padding comes before fillMaxWidth and clip, so the horizontal inset lies outside the rounded
    // background and the click area. CircleShape on a 50 dp height gives fully round ends.
    Box(
        modifier = modifier
            .padding(horizontal = paddingHorizontal)
            .fillMaxWidth()
            .height(buttonHeight)
            .clip(CircleShape)
            .background(
                color = if (enabled) enabledColor else disabledColor
            )
            .clickable(
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // The label and the icon tint share this colour, so both change together when enabled
        // flips.
        val txtColor = if (enabled) enabledTextColor else disabledTextColor
        val txtStyle = TextStyle(
            color = txtColor,
            fontSize = fontSize,
            fontFamily = FontFamily(Font(fontRes, weight = fontWeight))
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The spinner and the icon never show together, because the spinner replaces the icon
            // while loading.
            if (isLoading) {
                // With a null progress the indicator spins endlessly, while a value such as 0.4f
                // draws a ring 40% filled. The track uses enabledColor even when the button is
                // disabled.
                if (progress == null)
                    CircularProgressIndicator(
                        modifier = Modifier.size(indicatorSize),
                        color = indicatorColor,
                        strokeWidth = 1.dp,
                        trackColor = enabledColor,
                    )
                else 
                    CircularProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.size(indicatorSize),
                        color = indicatorColor,
                        strokeWidth = 1.dp,
                        trackColor = enabledColor,
                    )
            } else {
                // The icon is tinted with the text colour, which replaces the drawable's own
                // colours.
                iconRes?.let {
                    Icon(
                        modifier = Modifier.size(iconSize),
                        painter = painterResource(id = iconRes),
                        contentDescription = null,
                        tint = txtColor
                    )
                }
            }
            // The gap is always present, even with no icon or spinner before it, so a bare label
            // sits slightly off centre.
            Spacer(modifier = Modifier.width(5.dp))
            Text(
                text = if (isLoading) actionText else defaultText,
                style = txtStyle
            )
        }
    }
}
