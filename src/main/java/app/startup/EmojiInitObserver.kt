/*
 * Only onResume does work; the other callbacks are empty. The deferred load runs on the main
 * looper through artificialDelay and is skipped unless EmojiCompat is already configured.
 */
package app.startup

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.EmojiCompatInitializer
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** La primul resume programează încărcarea EmojiCompat după 500 ms, apoi se dezabonează. */
class EmojiInitObserver(
    val emojiInitializer: EmojiCompatInitializer,
    val lifecycle: androidx.lifecycle.Lifecycle,
) : DefaultLifecycleObserver {
    override fun onCreate(owner: LifecycleOwner) {
    }
    override fun onStart(owner: LifecycleOwner) = Unit
    override fun onResume(owner: LifecycleOwner) {
        // The isConfigured check runs when the post fires, 500 ms later, so configuration done
        // within that window still counts.
        artificialDelay(500L, Runnable { if (EmojiCompat.isConfigured()) EmojiCompat.get().load() })
        // Removing inside the callback makes this one-shot: a later pause and resume posts no
        // second load.
        lifecycle.removeObserver(this)
    }
    override fun onPause(owner: LifecycleOwner) = Unit
    override fun onStop(owner: LifecycleOwner) = Unit
    override fun onDestroy(owner: LifecycleOwner) = Unit

    // Pe API 28+ se folosește un Handler asincron pe looper-ul principal.
    private fun artificialDelay(at: Long, action: Runnable) =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) HandlerCompat.createAsync(Looper.getMainLooper()) else Handler(Looper.getMainLooper()))
            .postDelayed(action, at)
}
