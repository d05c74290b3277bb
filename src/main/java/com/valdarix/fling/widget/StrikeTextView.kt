/*
 * Renders multi-line text centred in a column and draws a horizontal line through one chosen
 * substring on each line that contains it. StrikeTextView splits the text on line breaks and
 * builds one shared style from the font resource, weight, size and colour. Each matching line
 * becomes a row of three Text pieces, and the middle piece is drawn by StrikedText, which paints
 * its line over the glyphs.
 */
package com.valdarix.fling.widget

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valdarix.fling.core.ui.R

// Converts a dp count to the equivalent sp size for the current density.
@get:Composable
val Int.dp: TextUnit
    get() = with(LocalDensity.current) { Dp(this@dp.toFloat()).toSp() }

@Composable
fun StrikeTextView(
    fullText: String,
    strikedText: String,
    fontSize: TextUnit = 20.sp,
    textColor: Color = Color.White,
    fontId: Int = R.font.lexend_regular,
    fontWeight: FontWeight = FontWeight.W400,
    strikeColor: Color = Color.Red,
    strokeWidth: Float = 1f,
) {
    val font = FontFamily(
        Font(
            fontId,
            fontWeight
        ),
    )

    val textStyle = TextStyle(
        color = textColor,
        fontSize = fontSize,
        fontFamily = font
    )

    // lines() splits on \n, \r\n and \r, so each source line becomes its own centred row.
    val lines = fullText.lines()
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        lines.forEach { line ->
            Row(verticalAlignment = Alignment.Top) {
                // Only the first occurrence is split out: for "a-b-a" with strikedText "a", the
                // pieces are "", a struck "a", and "-b-a", so the later "a" stays plain.
                if (line.contains(strikedText)) {
                    Text(
                        text = line.substringBefore(strikedText),
                        style = textStyle,
                    )
                    StrikedText(
                        text = strikedText,
                        color = strikeColor,
                        strokeWidth = strokeWidth,
                        style = textStyle,
                    )
                    Text(
                        text = line.substringAfter(strikedText),
                        style = textStyle,
                    )
                } else {
                    Text(
                        text = line, style = textStyle,
                    )
                }
            }
        }
    }
}

@Composable
private fun StrikedText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color,
    strokeWidth: Float = 1f,
    style: TextStyle,
) {
    Box {
        Text(
            text = text,
            modifier = modifier.drawWithContent {
                // The line sits at half the measured height of the Text box, not at the glyphs'
                // own midline; for example, a box 40 px tall puts it at y = 20.
                val strikeHeight = size.height / 2
                // Drawing the content first places the line on top of the glyphs rather than under
                // them.
                drawContent()
                // strokeWidth is read as dp and converted to pixels for the current density, so
                // the default 1f draws a line one dp thick.
                drawLine(
                    color = color,
                    start = Offset(0f, strikeHeight),
                    end = Offset(size.width, strikeHeight),
                    strokeWidth = strokeWidth.dp.toPx()
                )
            },
            style = style,
        )
    }
}
