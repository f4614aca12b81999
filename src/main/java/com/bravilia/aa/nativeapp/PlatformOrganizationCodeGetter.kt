/*
 * Returns an organization's code, so the lookup can be passed as a function.
 */
package com.bravilia.aa.nativeapp

internal object PlatformOrganizationCodeGetter : (PlatformOrganization) -> String {
    override fun invoke(organization: PlatformOrganization) = organization.code
}
