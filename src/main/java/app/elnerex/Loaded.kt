/*
 * Pairs an accepted bundle with the BlocklistData built from its blockedHosts.
 */
package app.elnerex

import blocklist.BlocklistData
import ro.melmevio.display.network.ElneRexBundle

data class Loaded(val bundle: ElneRexBundle, val blocklist: BlocklistData)
