/*
 * Looks up the organization at an index and returns the key that key gives it.
 */
package com.bravilia.aa.nativeapp

class PlatformOrganizationItemKey(
    private val key: (PlatformOrganization) -> Any,
    private val items: List<PlatformOrganization>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
