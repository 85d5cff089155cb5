/*
 * Draws a black, rotated screen with a logo, an optional title, a progress area, a status line and
 * a downloaded-of-total count. One remembered flag, showAnimation, drives the layout. A
 * LaunchedEffect keyed on progress sets the flag half a second after progress reaches 100, and
 * clears it whenever progress drops below 100. While the flag is false, the progress content, the
 * count and the unavailable message show. Once it is true, these fade out, LoadingAnimation fades
 * in and the status text crossfades to the wait message.
 */
package app.player

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.melmevio.display.R

@Composable
fun DownloadingContent(
    progress: Int,
    downloaded: Int,
    total: Int,
    title: String?,
    rotation: Int
) {
    // Estado para controlar la animación: false cuando carga, true cuando termina
    val showAnimation = remember { mutableStateOf(false) }
    // isFirstLoad starts false and is never changed here; remember keeps it across recompositions,
    // and the state object itself is passed to LoadingAnimation.
    val isFirstLoad = remember { mutableStateOf(false) }

    // Detectar cuando el progreso llega al 100%
    LaunchedEffect(progress) {
        // The effect restarts for each new progress value, so a change during the 500 ms delay
        // cancels it before the flag is set: 100 followed quickly by 90 keeps the progress view.
        if (progress == 100 && !showAnimation.value) {
            // Primero mostrar el logo completo al 100% durante un breve momento
            kotlinx.coroutines.delay(500)
            // Luego cambiar a la animación
            showAnimation.value = true
        } else if (progress < 100) {
            // Values above 100 match neither branch, so the flag keeps whatever value it had.
            showAnimation.value = false
        }
    }

    // Contenido principal
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .rotate(rotation.toFloat())
            .padding(horizontal = 48.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Logo principal
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = stringResource(R.string.logo_description),
            modifier = Modifier.fillMaxWidth(0.4f)
        )

        Spacer(modifier = Modifier.height(24.dp))

        // Título de la campaña
        if (title != null && title.isNotBlank()) {
            // A null or all-space title hides both this text and its 16 dp spacer.
            Text(
                text = stringResource(R.string.downloading_title, title),
                color = Color(0xFF81C784),
                fontSize = 28.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(16.dp))
        }

        // Indicador de progreso (círculo o animación)
        Box(
            modifier = Modifier.size(280.dp),
            contentAlignment = Alignment.Center
        ) {
            // Progreso mientras se descarga
            androidx.compose.animation.AnimatedVisibility(
                visible = !showAnimation.value,
                exit = fadeOut()
            ) {
                // Both AnimatedVisibility blocks are stacked in the same centered 280 dp Box, so
                // during the switch one fades out under the other fading in; this one keeps the
                // default enter animation.
                VisibilityProgressContent(progress)(this)
            }

            // Animación después del 100%
            androidx.compose.animation.AnimatedVisibility(
                visible = showAnimation.value,
                enter = fadeIn()
            ) {
                // Content leaves composition once its exit finishes, so LoadingAnimation is
                // composed anew each time the flag turns true, while isFirstLoad persists because
                // it is remembered above.
                LoadingAnimation(isFirstLoad)
            }
        }

        // The status text below crossfades over 600 ms in both directions whenever the flag
        // changes.
        Spacer(modifier = Modifier.height(16.dp))

        // Texto de estado con animación
        AnimatedContent(
            targetState = showAnimation.value,
            transitionSpec = {
                fadeIn(animationSpec = tween(600)) togetherWith
                        fadeOut(animationSpec = tween(600))
            },
            label = "status_text_animation"
        ) { isAnimating ->
            Text(
                text = if (isAnimating)
                    "Por favor, espere un momento"
                else
                    "Sitio temporalmente no disponible",
                color = Color.Gray,
                fontSize = 20.sp,
                textAlign = TextAlign.Center
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Información del progreso
        AnimatedVisibility(
            visible = !showAnimation.value && total > 0
        ) {
            // The count shows only before the switch and only when total is above zero, so a total
            // of 0 hides it instead of showing 0 of 0.
            Text(
                text = stringResource(R.string.downloading_progress, downloaded, total),
                color = Color.Gray,
                fontSize = 20.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
