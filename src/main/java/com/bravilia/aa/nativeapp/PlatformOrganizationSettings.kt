/*
 * Bundles an organization with its setting groups and a revision string.
 */
package com.bravilia.aa.nativeapp

data class PlatformOrganizationSettings(
    val organization: PlatformOrganization,
    val groups: List<PlatformSettingGroup>,
    val revision: String
) {
    /**
     * When two fields share an id, the later one is kept.
     */
    val fields = groups.flatMap(PlatformSettingGroup::fields).associateBy(PlatformSettingField::id)
}
