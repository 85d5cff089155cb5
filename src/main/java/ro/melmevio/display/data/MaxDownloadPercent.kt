/*
 * Upper bound for the progress percentage. It is read on every update, so it drops to 99 as soon
 * as a transient failure is counted mid-batch.
 */
package ro.melmevio.display.data

import kotlin.jvm.internal.Ref

internal class MaxDownloadPercent(
    private val transientFailures: Ref.IntRef
) : () -> Int {
    override fun invoke(): Int {
        // Any transient failure holds progress at 99, so it never shows complete.
        return if (transientFailures.element > 0) 99 else 100
    }
}
