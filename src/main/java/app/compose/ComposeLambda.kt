package app.compose

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.updateChangedFlags
import callables.FunctionMarker
import functions.BinaryFunction
import functions.NodeFactory
import kotlin.jvm.internal.Lambda
import ui.ToggleCallback

/** Lambda (Composer, flags) care reapelează un composable; `kind` alege ținta. */
class ComposeLambda(val enabled: Boolean, val content: FunctionMarker, val changed: Int, val kind: Int) : Lambda<Any>(2), BinaryFunction {
        override fun invoke(p1: Any?, p2: Any?): Any {
            // Kind 0 casts content to ComposableLambda and passes flags through
            // updateChangedFlags; other kinds cast it to NodeFactory. A mismatched kind and
            // content throws ClassCastException.
            when (kind) {
                0 -> android.support.v4.media.session.b_2.d(enabled, (content as ComposableLambda), p1 as Composer, updateChangedFlags(changed or 1))
                else -> ToggleCallback.render(enabled, content as NodeFactory, p1 as Composer, changed or 1)
            }
            return Unit
        }
    }
