/*
 * Captures the generic MutableList<PlaybackLog> type so Gson can deserialize into it.
 */
package ro.melmevio.display.data

import com.google.gson.reflect.TypeToken
import ro.melmevio.display.network.PlaybackLog

class MutablePlaybackLogListType : TypeToken<MutableList<PlaybackLog>>()
