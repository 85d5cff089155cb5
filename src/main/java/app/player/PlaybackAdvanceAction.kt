/*
 * Three outcomes a poll can report; the enum carries no data of its own.
 */
package app.player

/**
 * What advancePlaylist does on each poll: keep waiting, seek to the next video, or report the end
 * of the sequence.
 */
enum class PlaybackAdvanceAction {
    CONTINUE,
    ADVANCE_TO_NEXT,
    END_SEQUENCE
}
