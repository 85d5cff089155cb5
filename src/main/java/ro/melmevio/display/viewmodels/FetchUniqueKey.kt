/*
 * Returns the first value emitted by the stored unique-key flow, which may be null.
 */
package ro.melmevio.display.viewmodels

import kotlinx.coroutines.flow.first

@Suppress("UNUSED")
internal suspend fun PlayerViewModel.fetchUniqueKey(): String? {
    return repository.userPrefsRepo.uniqueKeyFlow.first()
}
