/*
 * Crossfades animated content: the incoming content fades in while the outgoing content fades out
 * at the same time, whatever the states.
 */
package app.player

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith

object FadeTransitionSpec : (AnimatedContentTransitionScope<*>) -> ContentTransform { override fun invoke(scope: AnimatedContentTransitionScope<*>): ContentTransform = fadeIn() togetherWith fadeOut() }
