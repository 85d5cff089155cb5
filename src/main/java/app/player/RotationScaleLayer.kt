/*
 * Applies a graphics-layer transform: the rotation is always set, while the scale is set on both
 * axes only when scaleToFit holds and the state currently reads exactly "FIT".
 */
package app.player

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

class RotationScaleLayer(
    private val rotation: Float,
    private val scaleToFit: Boolean,
    private val scale: Float,
    private val fitModeState: State<String>
) : (GraphicsLayerScope) -> Unit {

    override fun invoke(graphicsLayerScope: GraphicsLayerScope) {

        graphicsLayerScope.rotationZ = rotation

        // recalculate scale when in fitMode
        if (
            scaleToFit
            && fitModeState.value == "FIT"
        ) {

            graphicsLayerScope.scaleX = scale
            graphicsLayerScope.scaleY = scale
        }
    }
}
