/*
 * Rotates a graphics layer by a whole-degree angle and, only for 90 or 270 degrees in FIT mode,
 * scales both axes by width over height.
 */
package app.player

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

class RotationLayerBlock(
    private val rotation: Int,
    private val width: Int,
    private val height: Int,
    private val fitMode: State<String?>
    ) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        val graphicsLayerScope = scope
        graphicsLayerScope.rotationZ = rotation.toFloat()
        if (rotation == 90 || rotation == 270) {
            if (fitMode.value == "FIT") {
                // Example: width 1080 and height 1920 give 0.5625; other fit modes leave the scale
                // unchanged.
                val scale = width.toFloat() / height
                graphicsLayerScope.scaleX = scale
                graphicsLayerScope.scaleY = scale
            }
        }
    }
}
