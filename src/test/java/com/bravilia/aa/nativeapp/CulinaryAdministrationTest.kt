/*
 * Drives a signed-in model of the organization root through SessionViewModel calls, with no UI.
 * One test reads the culinary settings and roles, then edits and saves a control field; the other
 * toggles a dish in the assortment and saves it. Each test opens its own model through
 * openAdministration and polls the screen state with awaitIdled between calls, since loads and
 * saves finish later than the call returns. Both tests branch on canManageCulinaryConfiguration
 * for the session, asserting the saved result where it holds and access_denied otherwise, so
 * either outcome passes.
 */
package com.bravilia.aa.nativeapp

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Against the stand-in: the organization root loads the culinary settings and
 * the roles' rights and saves an edit, and changes the dishes under control. Writes are org nash's
 * on production.example only; elsewhere they end in the code's refusal.
 */
@RunWith(AndroidJUnit4::class)
class CulinaryAdministrationTest {
    /**
     * The cast throws if another screen is showing, so it is only called after
     * openCulinaryAdministration has put the administration screen in place.
     */
    private fun administration(model: SessionViewModel) = model.mutableScreen.value as SessionScreen.CulinaryAdministration

    private fun openAdministration(): SessionViewModel {
        val model = signedInModel("nash_root", "nash-pass")
        model.openCulinaryAdministration()
        return model
    }

    @Test
    fun rootLoadsSettingsAndRightsAndSavesWhereTheCodeAllows() {
        val model = openAdministration()
        awaitIdled { administration(model).settings != null }
        assertEquals("09", administration(model).input[CulinaryControlField.Morning])
        val session = administration(model).home.session
        val roles = runBlocking { model.readCulinaryRoleAccess(session) }
        assertEquals(listOf("director", "manager", "admin", "chef", "sousChef", "seller"), roles.map { it.role })

        model.changeCulinaryControl(CulinaryControlField.HistoryDays, "5")
        model.saveCulinaryAdministration()
        awaitIdled { !administration(model).saving }
        val after = administration(model)
        if (model.canManageCulinaryConfiguration(session)) {
            assertEquals(null to true, after.error to after.saved)
            assertEquals("5", after.settings!!.input[CulinaryControlField.HistoryDays])
        } else {
            // A refused save keeps the typed value in the screen's input, leaves saved false and
            // sets access_denied as the error.
            assertEquals(R.string.access_denied to false, after.error to after.saved)
            assertEquals("5", after.input[CulinaryControlField.HistoryDays])
        }
    }

    private fun assortment(model: SessionViewModel) = model.mutableScreen.value as SessionScreen.CulinaryAssortment

    @Test
    fun assortmentSelectionIsSavedWhereTheCodeAllows() {
        val model = openAdministration()
        awaitIdled { administration(model).settings != null }
        model.openCulinaryAssortment()
        awaitIdled { assortment(model).board != null }
        // The seeded selection holds both dishes, so toggling 2002 drops it and a permitted save
        // leaves only 2001.
        assertEquals(setOf("2001", "2002"), assortment(model).selection)
        model.toggleCulinaryAssortmentDish("2002")
        model.saveCulinaryAssortment()
        awaitIdled { !assortment(model).working }
        if (model.canManageCulinaryConfiguration(assortment(model).home.session)) {
            assertEquals(setOf("2001"), assortment(model).board!!.selected)
            // The seed's selection back for the other tests.
            model.toggleCulinaryAssortmentDish("2002")
            model.saveCulinaryAssortment()
            awaitIdled { !assortment(model).working }
            assertEquals(setOf("2001", "2002"), assortment(model).board!!.selected)
        } else {
            assertEquals(R.string.access_denied, assortment(model).error)
        }
        // Closing the assortment returns to the administration screen it was opened from, in
        // either branch.
        model.closeCulinaryAssortment()
        assertEquals(true, model.mutableScreen.value is SessionScreen.CulinaryAdministration)
    }
}
