/*
 * Normalises the given hosts once into a set for lookups.
 */
package blocklist

/**
 * Domeniile blocate ale pachetului de curățare web, în litere mici și fără punctul final, așa cum
 * le caută WebPlayerClient urcând prin domeniile părinte.
 */
class BlocklistData(blockedHosts: Collection<String>) {
    /**
     * "Ads.Example.com." becomes "ads.example.com"; repeats collapse.
     */
    val blockedDomains: Set<String> = blockedHosts.map { it.lowercase().trimEnd('.') }.toHashSet()
}
