/*
 * Packs a rotation angle and a scale factor into one function object: mode 0 applies both to a
 * graphics layer, and any other mode returns angle for true or scaleFactor for false.
 */
package app.player

import androidx.compose.ui.graphics.GraphicsLayerScope

class GraphicsLayerBlock(
    private val angle: Float,
    private val scaleFactor: Float,
    private val mode: Int
    ) : (Any?) -> Any {
    override fun invoke(arg: Any?): Any {
        return when (mode) {
            0 -> {
                val graphicsLayerScope = arg as GraphicsLayerScope

                graphicsLayerScope.rotationZ = angle

                // Exact float equality, so only exact quarter turns get scaled.
                if (angle == 90f || angle == 270f) {
                    graphicsLayerScope.scaleX = scaleFactor
                    graphicsLayerScope.scaleY = scaleFactor
                }

                Unit
            }

            else -> if (arg as Boolean) angle else scaleFactor
        }
    }
}
