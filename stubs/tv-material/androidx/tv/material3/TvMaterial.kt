/*
 * Stand-in for androidx.tv:tv-material, which no Maven registry serves: the few members the app
 * calls (Text, Icon, Button, ButtonDefaults.shape/colors, ExperimentalTvMaterial3Api), handing on
 * to Compose Material 3. A button takes its focused colours while it holds the focus.
 */
package androidx.tv.material3

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

@RequiresOptIn(message = "This tv-material API is experimental.")
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalTvMaterial3Api

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
) = androidx.compose.material3.Text(text, modifier, color = color, fontSize = fontSize, fontWeight = fontWeight)

/**
 * Tint defaults to Color.Unspecified, which Material 3's Icon draws untinted in the vector's own
 * colours; tv-material's Icon defaults to LocalContentColor.
 */
@Composable
fun Icon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = Color.Unspecified) =
    androidx.compose.material3.Icon(imageVector, contentDescription, modifier, tint)

class ButtonShape(val shape: Shape)

class ButtonColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
)

object ButtonDefaults {
    fun shape(shape: Shape): ButtonShape = ButtonShape(shape)

    fun colors(
        containerColor: Color,
        contentColor: Color,
        focusedContainerColor: Color,
        focusedContentColor: Color,
    ): ButtonColors = ButtonColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)
}

/**
 * Unlike tv-material's Button, this has no focus scaling, glow, border, or pressed and disabled
 * colours, and Material 3's button draws it instead.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ButtonShape,
    colors: ButtonColors,
    content: @Composable RowScope.() -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused = interactionSource.collectIsFocusedAsState().value
    androidx.compose.material3.Button(
        onClick = onClick,
        modifier = modifier,
        shape = shape.shape,
        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
            containerColor = if (focused) colors.focusedContainerColor else colors.containerColor,
            contentColor = if (focused) colors.focusedContentColor else colors.contentColor,
        ),
        interactionSource = interactionSource,
        content = content,
    )
}
