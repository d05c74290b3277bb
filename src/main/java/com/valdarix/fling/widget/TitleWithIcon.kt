/*
 * Draws a title followed by an icon in one full-width row, centred by default, with the text and
 * the icon tinted in the same colour.
 */
package com.valdarix.fling.widget

import androidx.annotation.DrawableRes
import androidx.annotation.FontRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdarix.fling.core.ui.R

/**
 * The color parameter tints both the text and the icon, and maxLines caps how many lines the title
 * can wrap to before it is cut off with an ellipsis.
 */
@Composable
fun  TitleWithIcon(
    modifier: Modifier = Modifier,
    title: String,
    @DrawableRes icon: Int,
    @FontRes fontRes: Int = R.font.lexend_regular,
    fontSize: TextUnit = 20.sp,
    iconSize: Dp = 20.dp,
    color: Color = Color.White,
    weight: FontWeight = FontWeight.Bold,
    maxLines: Int = 1,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Center) {
    // The row always fills the width on top of any modifier passed in, and vertical centring keeps
    // the icon level with the text when their sizes differ.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 without fill lets the text shrink into the space left after the spacer and
        // icon, so a long title is ellipsized instead of pushing the icon out. A short title keeps
        // its natural width, so horizontalArrangement still positions the pair.
        Text(
            text = title,
            modifier = Modifier.weight(1f, false),
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines,
            style = TextStyle(
                color = color,
                fontSize = fontSize,
                fontFamily = FontFamily(
                    Font(fontRes, weight)
                )
            )
        )
        // This gap stays 4dp whatever iconSize is.
        Spacer(modifier = Modifier.width(4.dp))
        // A null contentDescription marks the icon as decorative, so screen readers announce only
        // the title.
        Icon(
            painter = painterResource(id = icon),
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = color
        )
    }
}
