/*
 * Renders feedback items as centered, wrapping rows of pill-shaped toggle chips. CustomFlowRow
 * places one CustomCheckbox per item and, on a tap, hands the caller a copy of that item with
 * isChecked flipped. It never changes the list itself, so the chip's look only changes once the
 * caller stores the copy and passes in an updated list. CustomCheckbox draws a single chip as an
 * icon, a 4 dp gap and the text, all in the shared colors and font.
 */
package com.valdarix.fling.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.valdarix.fling.core.ui.R
import com.valdarix.fling.feature.feedback_content.ui.ItemFeedback
import com.valdarix.fling.shortz.utils.getNonScaledSp

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CustomFlowRow(
    items: List<ItemFeedback>,
    backgroundColor: Color,
    contentColor: Color,
    fontRes: Int = R.font.lexend_regular,
    onCheckedChange: (ItemFeedback) -> Unit,
) {

    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Chips follow list order and wrap onto new lines with 6 dp between rows. An empty list
        // yields an empty row. The 3 dp horizontal padding sits outside each chip's clip, giving 6
        // dp between neighbours.
        items.forEach { item ->
            CustomCheckbox(
                modifier = Modifier.padding(horizontal = 3.dp),
                checked = item.isChecked,
                onCheckedChange = {
                    onCheckedChange(item.copy(isChecked = !item.isChecked))
                },
                text = item.title,
                backgroundColor = backgroundColor,
                contentColor = contentColor,
                fontRes = fontRes
            )
        }
    }
}

@Composable
fun CustomCheckbox(
    modifier: Modifier = Modifier,
    checked: Boolean,
    onCheckedChange: () -> Unit,
    text: String,
    backgroundColor: Color,
    contentColor: Color,
    fontRes: Int = R.font.lexend_regular,
    fontWeight: FontWeight = FontWeight.W400,
) {
    // The checked state only picks the icon; the chip's background stays the same either way.
    val icon = if (checked) Icons.Filled.CheckCircle else Icons.Outlined.Circle
    // Clip comes before background so the fill gets the 25 dp rounded corners. Because clickable
    // follows padding, only the area inside the 10 dp by 6 dp padding takes taps.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(25.dp))
            .background(backgroundColor)
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .clickable { onCheckedChange() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = "",
            modifier = Modifier
                .size(15.dp)
                .clip(CircleShape),
            tint = contentColor
        )
        Spacer(modifier = Modifier.width(4.dp))
        // The typeface is built from fontRes at the given weight, which defaults to W400.
        Text(
            text = text,
            color = contentColor,
            fontSize = getNonScaledSp(15),
            fontFamily = FontFamily(
                Font(fontRes, fontWeight)
            )
        )
    }
}
