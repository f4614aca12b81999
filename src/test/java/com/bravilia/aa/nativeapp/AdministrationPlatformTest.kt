package com.bravilia.aa.nativeapp

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

/** Against the stand-in: the platform root lists, creates and edits organizations. */
@RunWith(AndroidJUnit4::class)
class AdministrationPlatformTest {
    private fun orgs(model: SessionViewModel) = model.mutableScreen.value as? SessionScreen.PlatformOrganizations

    @Test
    fun rootCreatesAndEditsAnOrganization() {
        val root = signedInModel("root", "root-pass")
        root.openPlatformOrganizations()
        until(root) { orgs(it)?.entries?.any { org -> org.code == "demo" } == true }

        root.startPlatformOrganizationCreation()
        root.updatePlatformOrganizationCode("A")
        root.createPlatformOrganization()
        assertEquals("Введите код из 2–50 латинских букв, цифр, дефисов или подчёркиваний", orgs(root)!!.create!!.error)
        root.updatePlatformOrganizationCode("acme-west")
        root.updatePlatformOrganizationTitle("Acme")
        root.createPlatformOrganization()
        until(root) { orgs(it)?.create == null && orgs(it)?.entries?.any { org -> org.code == "acme-west" } == true }
        val acme = orgs(root)!!.entries.first { it.code == "acme-west" }
        assertEquals("org_acme_west", acme.databaseName)

        root.editPlatformOrganization(acme)
        until(root) { orgs(it)?.editor?.snapshot != null }
        assertEquals(setOf("text", "color", "launcher_icon", "url", "number", "bool"), orgs(root)!!.editor!!.snapshot!!.fields.values.map { it.type }.toSet())
        root.setPlatformOrganizationTitle("Acme Retail")
        root.setPlatformOrganizationSetting("branding.primary_color", "#112233")
        root.setPlatformOrganizationSetting("general.culinary_enabled", "1")
        root.savePlatformOrganization()
        until(root) { orgs(it)?.editor == null && orgs(it)?.entries?.any { org -> org.title == "Acme Retail" } == true }
        root.editPlatformOrganization(orgs(root)!!.entries.first { it.code == "acme-west" })
        until(root) { orgs(it)?.editor?.snapshot != null }
        assertEquals("#112233", orgs(root)!!.editor!!.snapshot!!.fields.getValue("branding.primary_color").value)
        root.closePlatformOrganizationEditor()

        root.setPlatformOrganizationActive(orgs(root)!!.entries.first { it.code == "acme-west" }, false)
        until(root) { orgs(it)?.updatingOrganizationId == null && orgs(it)?.entries?.first { org -> org.code == "acme-west" }?.active == false }
        assertFalse(orgs(root)!!.entries.first { it.code == "acme-west" }.active)
    }
}
