/*
 * Builds the body of a language picker dialog: a rotated dark rounded panel with a bold title and
 * one button per supported language code. Each button shows the language's native name from
 * languageDisplayName and, when clicked, passes its code to onLanguageSelected. The caller's focus
 * requester is attached to the first button, so the caller can move focus into the dialog through
 * it once the dialog is composed.
 */
package app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import ui.components.DialogButton
import app.locale.SupportedLanguages
import ro.melmevio.display.R

/**
 * Returns a composable lambda instead of drawing directly, so the result can be passed on as
 * dialog content; rotation is in degrees and is converted to Float for the rotate modifier.
 */
fun LanguageSelectionDialogContent(
    rotation: Int,
    onLanguageSelected: (String) -> Unit,
    focusRequester: FocusRequester): @Composable () -> Unit = {
                    Column(
                        modifier = Modifier
                            .width(400.dp)
                            .background(Color(0xFF2D2D2D), RoundedCornerShape(12.dp))
                            .rotate(rotation.toFloat())
                            .padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = stringResource(R.string.select_language),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color.White
                        )

                        // Buttons follow the order of SupportedLanguages.languages, and an empty
                        // list leaves only the title with nothing for the focus requester to
                        // attach to; each click lambda is remembered per callback and code, so
                        // recomposition reuses it until either one changes.
                        SupportedLanguages.languages.forEachIndexed { index, langCode ->
                            val label = languageDisplayName(langCode)

                            // The first entry takes the initial focus
                            DialogButton(
                                text = label,
                                onClick = remember(onLanguageSelected, langCode) { { onLanguageSelected(langCode) } },
                                modifier = if (index == 0) Modifier.focusRequester(focusRequester) else Modifier
                            )
                        }
                    } }

/**
 * The name of each supported language in that language; any other code is shown as given.
 */
fun languageDisplayName(code: String): String = when (code) {
    "ro" -> "Română"
    "hu" -> "Magyar"
    "en" -> "English"
    else -> code
}
