/*
 * Builds three lookups from storefront entries once, then joins map elements to entries in
 * resolve. Entries whose name yields a number part go into the number and number-plus-name maps,
 * and every entry goes into the name map with underscores read as dots. resolve skips
 * non-interactive kinds and tries number with name, number alone, the part before a comma for
 * numbers matching sectionNumber (flagged viaBase), exact name, then a key containing the name.
 */
package com.bravilia.aa.nativeapp

/** Index for joining storefront entries to map elements by number, number and name, or name. */
class StorefrontMapIndex(entries: List<StorefrontEntry>) {
    private val byNumber = mutableMapOf<String, StorefrontEntry>()
    private val byPair = mutableMapOf<Pair<String, String>, StorefrontEntry>()
    private val byName = linkedMapOf<String, StorefrontEntry>()

    init {
        for (entry in entries) {
            val (numberPart, namePart) = storefrontNameParts(entry.name)
            if (numberPart != null) {
                val number = numberPart.mapNumber()
                // Duplicate numbers keep the last entry.
                byNumber[number] = entry
                byPair[number to namePart.mapName()] = entry
            }
            byName[entry.name.replace('_', '.').mapName()] = entry
        }
    }

    fun resolve(element: StorefrontMapElement): StorefrontMapMatch? {
        if (!element.kind.interactive) return null
        val name = element.name.mapName()
        element.number?.mapNumber()?.let { number ->
            byPair[number to name]?.let { return StorefrontMapMatch(it, viaBase = false) }
            byNumber[number]?.let { return StorefrontMapMatch(it, viaBase = false) }
            if (number.matches(sectionNumber)) {
                byNumber[number.substringBefore(',')]?.let {
                    return StorefrontMapMatch(it, viaBase = true)
                }
            }
        }
        byName[name]?.let { return StorefrontMapMatch(it, viaBase = false) }
        // linkedMapOf keeps insertion order, so the earliest matching entry wins.
        return byName.entries.firstOrNull { name.isNotEmpty() && it.key.contains(name) }
            ?.let { StorefrontMapMatch(it.value, viaBase = false) }
    }
}
