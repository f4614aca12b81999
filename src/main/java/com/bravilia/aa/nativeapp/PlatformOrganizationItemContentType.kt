/*
 * Looks up the organization at an index and returns the content type that contentType gives it.
 */
package com.bravilia.aa.nativeapp

class PlatformOrganizationItemContentType(
    private val contentType: (PlatformOrganization) -> Any?,
    private val items: List<PlatformOrganization>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
