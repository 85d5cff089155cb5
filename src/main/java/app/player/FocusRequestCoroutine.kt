/*
 * A suspending block taking a coroutine scope that requests focus on the given requester after
 * waiting 200 ms.
 */
package app.player

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class FocusRequestCoroutine(
    private val focusRequester: FocusRequester) : suspend (CoroutineScope) -> Unit { override suspend fun invoke(scope: CoroutineScope) {
                            delay(200)
                            focusRequester.requestFocus() } }
