/*
 * Covers AudioPlayer's volume arithmetic, ducking, shuffle ordering and offline cache choice, plus
 * the action Watchdog picks on each pass. FakePlayer is a reflection proxy standing in for
 * ExoPlayer: its state is set by tests, and each call is recorded as "name(args)". The pass helper
 * runs one watchdog tick synchronously and reads the action from the log, so repeated passes in
 * one test build on the counters left by the previous ones.
 */
package app.sound

import android.os.SystemClock
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import ro.melmevio.display.network.AudioBlock
import ro.melmevio.display.network.AudioDucking
import ro.melmevio.display.network.AudioItem
import ro.melmevio.display.network.AudioPlaylistBlock

/** An ExoPlayer whose state the test sets; it records the calls made on it ("name(args)"). */
internal class FakePlayer(var state: Int = Player.STATE_READY, var playing: Boolean = false, var count: Int = 1) : InvocationHandler {
    var index = 0
    var hasNext = false
    val calls = ArrayList<String>()
    /**
     * A dynamic proxy: every ExoPlayer method call is routed to invoke.
     */
    val player = Proxy.newProxyInstance(ExoPlayer::class.java.classLoader, arrayOf(ExoPlayer::class.java), this) as ExoPlayer
    override fun invoke(proxy: Any, m: Method, args: Array<out Any?>?): Any? {
        // Calls without arguments are recorded as the bare name, for example "prepare".
        calls += m.name + (args?.joinToString(",", "(", ")") ?: "")
        return when (m.name) {
            "getPlaybackState" -> state
            "isPlaying" -> playing
            "getMediaItemCount" -> count
            "getCurrentMediaItemIndex" -> index
            "hasNextMediaItem" -> hasNext
            "equals" -> proxy === args!![0]
            else -> mapOf(java.lang.Boolean.TYPE to false, Integer.TYPE to 0, java.lang.Long.TYPE to 0L, java.lang.Float.TYPE to 0f)[m.returnType]
        }
    }
}

/** AudioPlayer's volume, ducking and shuffle rules, and the Watchdog's choice of action. */
@RunWith(RobolectricTestRunner::class)
class AudioRulesTest {
    /**
     * Cancels jobs started by the constructor so no background work interferes.
     */
    private val ap = AudioPlayer(ApplicationProvider.getApplicationContext()).apply { scope.coroutineContext.cancelChildren() }
    private val fake = FakePlayer()

    @After fun tearDown() = ap.release()

    @Test fun volume_cappedMaster_timesGainOfCurrentItem() {
        // 90 is capped at maxVolume 50, giving 0.5.
        ap.volume = 90; ap.maxVolume = 50
        assertEquals(0.5f, ap.computeVolume(), 1e-4f)
        ap.maxVolume = 100; ap.volume = 70; ap.gains = listOf(0f, -6f)
        ap.player = fake.player; fake.index = 1
        // Index 1 selects the −6 dB gain; 10^(−6/20) ≈ 0.50119, times 0.7.
        assertEquals(0.7f * 0.50119f, ap.computeVolume(), 1e-3f)
    }

    @Test fun volume_duckAppliedAfterClamp_muteSilences() {
        // 0.8 × 10^(6/20) ≈ 1.6 is clamped to 1.0 and then ducked to 0.3.
        ap.volume = 80; ap.gains = listOf(6f); ap.ducked = true; ap.duckLevel = 0.3f
        assertEquals(0.3f, ap.computeVolume(), 1e-4f)
        ap.muted = true
        assertEquals(0f, ap.computeVolume(), 0f)
    }

    @Test fun ducking_onlyForVideoWithAudio_whileEnabled() {
        ap.audioBlock = AudioBlock(ducking = AudioDucking(enabled = true))
        ap.updateDucking(isVideo = true, hasAudio = false); assertFalse(ap.ducked)
        ap.updateDucking(isVideo = false, hasAudio = true); assertFalse(ap.ducked)
        ap.updateDucking(isVideo = true, hasAudio = true); assertTrue(ap.ducked)
        ap.audioBlock = AudioBlock(ducking = AudioDucking(enabled = false))
        ap.updateDucking(isVideo = true, hasAudio = true); assertFalse(ap.ducked)
    }

    /**
     * Builds n file items with ids 0..n−1 and returns the order loadPlaylist queued.
     */
    private fun load(n: Int, shuffle: Boolean, once: Boolean): List<Int> {
        ap.player = fake.player
        ap.audioBlock = AudioBlock(playlist = AudioPlaylistBlock(1, "PLAYLIST", List(n) { AudioItem(it, "FILE", "a/$it.mp3") }))
        ap.shuffle = shuffle; ap.playOnce = once
        ap.loadPlaylist()
        return ap.playlistItems.map { it.id }
    }

    @Test fun shuffleLoop_passesArePermutations_neverSameTrackTwiceInARow_evenAtWrap() {
        for (n in 2..6) repeat(40) {
            val order = load(n, shuffle = true, once = false)
            // The looping queue holds at least two whole passes.
            assertTrue(order.size >= 2 * n && order.size % n == 0)
            order.chunked(n).forEach { assertEquals((0 until n).toList(), it.sorted()) }
            (order + order.first()).zipWithNext().forEach { (a, b) -> assertNotEquals(order.toString(), a, b) }
        }
        assertEquals(ap.gains.size, ap.playlistItems.size)
    }

    @Test fun shufflePlayOnce_singlePermutation_repeatOff() {
        assertEquals((0 until 5).toList(), load(5, shuffle = true, once = true).sorted())
        assertTrue(fake.calls.contains("setRepeatMode(${Player.REPEAT_MODE_OFF})"))
    }

    @Test fun offline_lastCachedTrack_isAFinishedDownload() {
        ap.player = fake.player; ap.audioBlock = AudioBlock(); ap.forcedOffline = true
        ap.cacheFile(1).writeText("whole")
        // A newer partial download must not be picked over the complete audio_1.
        File(ap.cacheDir, "audio_2.part").apply { writeText("ha"); setLastModified(ap.cacheFile(1).lastModified() + 60_000) }
        ShadowLog.clear()
        ap.loadPlaylist()
        assertTrue(ShadowLog.getLogsForTag("AudioEngine").any { it.msg.endsWith("(audio_1).") })
    }

    // ─── Watchdog ────────────────────────────────────────────────────────────

    private val backoffReady get() = SystemClock.elapsedRealtime() - 600_000L

    /** One watchdog pass over an enabled, unscheduled block; returns the action it logged. */
    private fun pass(state: Int, playing: Boolean = false, items: Int = 1, setup: AudioPlayer.() -> Unit = {}): String {
        fake.state = state; fake.playing = playing; fake.count = items; fake.calls.clear()
        ap.player = fake.player; ap.audioBlock = AudioBlock(enabled = true)
        // A fresh failure time means backoff has not elapsed unless setup overrides it.
        ap.lastFailureAt = SystemClock.elapsedRealtime()
        ap.setup()
        ShadowLog.clear()
        // With Unconfined, run executes up to its first suspension before cancel, which gives
        // exactly one tick.
        CoroutineScope(Dispatchers.Unconfined).launch { Watchdog(ap).run(this) }.cancel()
        // Takes the first word after "Watchdog: ", or NONE when nothing was logged.
        return ShadowLog.getLogsForTag("RegioSound").map { it.msg }.firstOrNull { it.startsWith("Watchdog: ") }
            ?.substringAfter("Watchdog: ")?.substringBefore(" ") ?: "NONE"
    }

    @Test fun watchdog_noHealWhenPlayIsNotWanted() {
        // When paused, no heal runs and silentTicks resets to 0.
        assertEquals("NONE", pass(Player.STATE_IDLE) { paused = true; healAttempts = 5; silentTicks = 9 })
        assertEquals(0, ap.silentTicks)
    }

    @Test fun watchdog_endedWithRepeatIsExpected_endedPlayOnceIsRewoundAndPrepared() {
        assertEquals("NONE", pass(Player.STATE_ENDED))
        assertEquals("PREPARE", pass(Player.STATE_ENDED) { playOnce = true })
        // The rewind to position 0 must come before prepare.
        assertTrue(fake.calls.indexOf("seekToDefaultPosition(0)") in 0 until fake.calls.lastIndexOf("prepare"))
    }

    @Test fun watchdog_silence_firstHealAtOnce_laterHealsAfterSecondTick() {
        // A heal on the first silent tick, none on the second, then one again; two attempts in
        // total.
        assertEquals(listOf("PREPARE", "NONE", "PREPARE"), List(3) { pass(Player.STATE_IDLE) })
        assertEquals(2, ap.healAttempts)
    }

    @Test fun watchdog_ordinaryBufferingNoHeal_stuckBufferingPreparedAfterThreeTicks() {
        // Three buffering ticks are tolerated; the fourth triggers prepare.
        assertEquals(listOf("NONE", "NONE", "NONE", "PREPARE"), List(4) { pass(Player.STATE_BUFFERING) })
    }

    @Test fun watchdog_readySilent_recreatesFromFourthTick() {
        // silentTicks starts at 2, so this is tick three and the next one is tick four.
        assertEquals("NONE", pass(Player.STATE_READY) { silentTicks = 2 })
        assertEquals("RECREATE_PLAYER", pass(Player.STATE_READY))
    }

    @Test fun watchdog_fourFailedHeals_recreatePlayer() {
        assertEquals("RECREATE_PLAYER", pass(Player.STATE_IDLE) { healAttempts = 4; silentTicks = 1 })
        assertTrue(fake.calls.contains("release"))
        // The old player is released and a new instance replaces it.
        assertNotSame(fake.player, ap.player)
        assertEquals(0, ap.healAttempts)
    }

    @Test fun watchdog_emptyQueue_rebuildsOnlineOnlyAtBackoff() {
        assertEquals("NONE", pass(Player.STATE_IDLE, items = 0))
        // Only after backoff is the queue rebuilt online, advancing backoffIndex to 1.
        assertEquals("REBUILD_ONLINE", pass(Player.STATE_IDLE, items = 0) { lastFailureAt = backoffReady })
        assertEquals(1, ap.backoffIndex)
    }

    @Test fun watchdog_forcedOffline_retriesOnlineAtBackoff_countsHealOnlyWhenSilent() {
        assertEquals("NONE", pass(Player.STATE_READY, playing = true) { forcedOffline = true })
        assertEquals("REBUILD_ONLINE", pass(Player.STATE_READY, playing = true) { forcedOffline = true; lastFailureAt = backoffReady })
        // A rebuild while playing clears forcedOffline without counting a heal.
        assertEquals(0, ap.healAttempts); assertFalse(ap.forcedOffline)
        assertEquals("REBUILD_ONLINE", pass(Player.STATE_IDLE) { forcedOffline = true; lastFailureAt = backoffReady })
        // A silent rebuild counts one heal; backoffIndex carries over from the previous pass.
        assertEquals(1, ap.healAttempts); assertEquals(2, ap.backoffIndex)
    }
}
