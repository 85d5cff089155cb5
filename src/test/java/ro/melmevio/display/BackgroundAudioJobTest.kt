/*
 * Activates a screen whose playlist carries an audio block and checks both ends of the path. On
 * the app side, the audio engine takes the block, plays, caps its volume at volume_cap and
 * resolves the track URL against the server base. On the server side, the app reports its audio
 * status, which the server keeps as audio-status.json in the screen's folder.
 */
package ro.melmevio.display

import app.sound.State
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class BackgroundAudioJobTest : TvTest() {
    @Test
    fun theAudioBlockDrivesTheEngineAndItsStatusReachesTheServer() {
        start()
        val code = pairingCode()
        operator("activate", code, playlist(IMAGE, """"audio": {"enabled": true, "audio_version": "a1", "volume": 80, "volume_cap": 60,
            "playlist": {"id": 1, "kind": "PLAYLIST", "items": [{"id": 11, "source_type": "FILE", "url": "media/tone.m4a"}]}},"""))
        val engine = activity.audioPlayer
        await("the audio block in the engine") { engine.audioBlock?.audioVersion == "a1" && engine.state == State.PLAY }
        assertEquals(60, engine.maxVolume)
        assertEquals(60, engine.volume) // 80 capped at 60
        assertEquals("${base}media/tone.m4a", engine.player!!.getMediaItemAt(0).localConfiguration!!.uri.toString())

        val status = File(stored(code), "audio-status.json")
        await("the status on the server") {
            status.isFile && status.readText().let { """"audio_version": "a1"""" in it && """"state": "PLAY"""" in it && """"volume": 60""" in it }
        }
    }
}
