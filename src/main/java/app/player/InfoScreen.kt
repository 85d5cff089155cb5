/*
 * Builds the settings overlay shown over playback. InfoContent draws either the info card or,
 * while its local showLanguages flag is set, the language list inside the same dimmed box. Both
 * views share one focus requester, so whichever is on screen gets the initial focus. Setting
 * values come live from the preference flows of the view model's repository, and the two switches
 * report their clicks to PlayerSettingToggle objects, so the rows follow the stored values rather
 * than local state. Callbacks are plain MainActivityCallbacks and ServiceFactory objects invoked
 * directly.
 */
package app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.playback.MainActivityCallbacks
import app.playback.ServiceFactory
import ro.melmevio.display.R
import ro.melmevio.display.viewmodels.PlayerUiState
import ro.melmevio.display.viewmodels.PlayerViewModel
import ui.components.DialogButton

/**
 * A singleton that only groups the two composables; it keeps no state.
 */
object InfoScreen {
    /**
     * The on-screen menu: pairing code, screen name, playlist name and internet state, then the
     * language choice, the crash-relaunch and start-on-boot switches, Exit and Close. The language
     * button swaps the menu for the language list, and onLanguageDialogShown is told whenever the
     * list opens or closes. Missing values read "—".
     */
    @Composable
    fun InfoContent(
        uiState: PlayerUiState,
        pairingCode: String?,
        screenName: String?,
        playlistName: String?,
        hasInternet: Boolean,
        onLanguageSelected: MainActivityCallbacks,
        onClose: ServiceFactory,
        onExit: ServiceFactory,
        rotation: Int,
        viewModel: PlayerViewModel,
        onLanguageDialogShown: MainActivityCallbacks
    ) {
        // Passed into the language list as well, so the same requester is attached in either view.
        val focusRequester = remember { FocusRequester() }
        // Held with remember, so each time the menu is composed again it starts on the main card.
        val showLanguages = remember { mutableStateOf(false) }
        val prefs = viewModel.repository.userPrefsRepo
        // The initial values true and false are shown only until each preference flow emits its
        // first stored value.
        val autoRelaunch = prefs.autoRelaunchOnCrashFlow.collectAsState(true).value
        val autoStart = prefs.autoStartOnBootFlow.collectAsState(false).value

        // Keyed on the flag, so the callback fires on first composition with false and again on
        // every open or close.
        LaunchedEffect(showLanguages.value) { onLanguageDialogShown(showLanguages.value) }
        // The first button of whichever list is shown takes the focus
        LaunchedEffect(showLanguages.value, block = FocusRequestCoroutine(focusRequester))

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.6f)),
            contentAlignment = Alignment.Center
        ) {
            if (showLanguages.value) {
                // The lambda forwards the chosen language code; the trailing call invokes the
                // built content object here.
                LanguageSelectionDialogContent(rotation, { code -> onLanguageSelected(code) }, focusRequester)()
            } else {
                // Rotated after the background and before the padding, so the card turns as a
                // whole while its 480dp layout width stays unchanged.
                Column(
                    modifier = Modifier
                        .width(480.dp)
                        .background(Color(0xFF2D2D2D), RoundedCornerShape(12.dp))
                        .rotate(rotation.toFloat())
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(stringResource(R.string.menu_title), color = Color.White, fontSize = 22.sp)
                    InfoLine(stringResource(R.string.pairing_title), pairingCode)
                    InfoLine(stringResource(R.string.label_screen_name), screenName)
                    InfoLine(stringResource(R.string.label_playlist), playlistName)
                    InfoLine(
                        stringResource(R.string.status_label_internet),
                        stringResource(if (hasInternet) R.string.status_connected else R.string.status_disconnected)
                    )
                    DialogButton(
                        text = stringResource(R.string.menu_language),
                        onClick = { showLanguages.value = true },
                        modifier = Modifier.focusRequester(focusRequester)
                    )
                    // The shown state is read back from the preference flows above, so a switch
                    // only moves once the new value is stored and emitted.
                    IconLabel(stringResource(R.string.menu_auto_relaunch), "🔄", autoRelaunch, PlayerSettingToggle(viewModel, 0))
                    IconLabel(stringResource(R.string.menu_auto_start), "▶", autoStart, PlayerSettingToggle(viewModel, 1))
                    DialogButton(text = stringResource(R.string.button_exit), onClick = { onExit() }, modifier = Modifier)
                    DialogButton(text = stringResource(R.string.button_close), onClick = { onClose() }, modifier = Modifier)
                }
            }
        }
    }

    @Composable
    private fun InfoLine(label: String, value: String?) {
        Text(text = "$label: ${value ?: "—"}", color = Color.LightGray, fontSize = 16.sp)
    }
}
