/*
 * A Boolean callback that writes a switch's new value to a view model setting: index 0 sets
 * auto-relaunch and any other index sets auto-start.
 */
package app.player

import ro.melmevio.display.viewmodels.PlayerViewModel

class PlayerSettingToggle(
    private val viewModel: PlayerViewModel,
    private val index: Int) : (Boolean) -> Unit { override fun invoke(enabled: Boolean) {
                            when (index) {
                                0 -> viewModel.setAutoRelaunch(enabled)
                                else -> viewModel.setAutoStart(enabled)
                            } } }
