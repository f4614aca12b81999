package com.bravilia.aa.nativeapp

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The model as the app starts it, signed in against the stand-in; [until] runs the main looper. */
internal fun signedInModel(username: String, password: String = "demo-pass"): SessionViewModel {
    StandIn.await()
    val model = SessionViewModel(ApplicationProvider.getApplicationContext())
    // A session saved by an earlier model of the same test is restored first: sign it out.
    until(model) { it.mutableScreen.value is SessionScreen.SignIn || it.mutableScreen.value is SessionScreen.Home }
    model.signOutFromSettings()
    until(model) { it.mutableScreen.value is SessionScreen.SignIn }
    model.signIn(username, password)
    until(model) { it.mutableScreen.value is SessionScreen.Home }
    return model
}

/**
 * Makes up to seconds × 20 checks with 50 ms sleeps between them (default 30 → 600 checks, at
 * least 30 s). It idles the main looper before each check and, on timeout, throws an
 * AssertionError naming the current screen.
 */
internal fun until(model: SessionViewModel, seconds: Int = 30, done: (SessionViewModel) -> Boolean) {
    repeat(seconds * 20) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done(model)) return
        Thread.sleep(50)
    }
    throw AssertionError("Timed out; screen: ${model.mutableScreen.value}")
}

/** The managed users against the stand-in. */
@RunWith(AndroidJUnit4::class)
class AdministrationUsersTest {
    /**
     * The safe cast yields null on any other screen, so wait conditions stay false instead of
     * throwing.
     */
    private fun users(model: SessionViewModel) = (model.mutableScreen.value as? SessionScreen.ManagedUsers)

    @Test
    fun directorCreatesEditsAndDeletesAUser() {
        val model = signedInModel("demo_director")
        model.openManagedUsers()
        // The seeded demo_seller user appearing shows that the list has loaded.
        until(model) { users(it)?.users?.any { user -> user.username == "demo_seller" } == true }

        model.openManagedUserEditor(null)
        until(model) { users(it)?.editor?.draft != null }
        val draft = users(model)!!.editor!!.draft!!
        // A short password is refused before anything is sent.
        model.changeManagedUserDraft(draft.copy(username = "temp", fullName = "Tina Temp", password = "123"))
        model.saveManagedUser()
        // This is asserted without a wait, so the password length check is expected to run
        // synchronously inside saveManagedUser.
        assertEquals("Пароль должен содержать минимум 6 символов", users(model)!!.editor!!.error)
        model.changeManagedUserDraft(draft.copy(username = "temp", fullName = "Tina Temp", password = "secret1", storeCode = "S02"))
        model.saveManagedUser()
        // The test expects the entered login "temp" to be listed as "demo_temp" and the editor to
        // close once the save succeeds.
        until(model) { users(it)?.editor == null && users(it)?.users?.any { user -> user.username == "demo_temp" } == true }
        val created = users(model)!!.users!!.first { it.username == "demo_temp" }
        assertEquals("S02", created.storeCode)

        // The same login again is a conflict, shown in the editor.
        model.openManagedUserEditor(null)
        until(model) { users(it)?.editor?.draft != null }
        model.changeManagedUserDraft(users(model)!!.editor!!.draft!!.copy(username = "temp", fullName = "Twin", password = "secret1"))
        model.saveManagedUser()
        // The duplicate-login error comes back from the server, so the test waits for it instead
        // of asserting at once.
        until(model) { users(it)?.editor?.error != null }
        assertEquals("Пользователь с таким логином уже существует", users(model)!!.editor!!.error)
        model.closeManagedUsers()

        model.openManagedUserEditor(created.id)
        until(model) { users(it)?.editor?.draft != null }
        val loaded = users(model)!!.editor!!.draft!!
        // The loaded draft shows the login without the prefix that the list shows.
        assertEquals("temp", loaded.username)
        model.changeManagedUserDraft(loaded.copy(active = false))
        model.saveManagedUser()
        until(model) { users(it)?.users?.first { user -> user.id == created.id }?.active == false }

        model.askManagedUserRemoval(users(model)!!.users!!.first { it.id == created.id })
        model.removeManagedUser()
        // Both the success notice and the user's absence from the list are required.
        until(model) { users(it)?.removalNotice == R.string.managed_users_remove_success && users(it)?.users?.none { user -> user.id == created.id } == true }
    }

    @Test
    fun managerMayNotRemoveAndRoleEditsAreSaved() {
        val manager = signedInModel("demo_manager")
        manager.openManagedUsers()
        until(manager) { users(it)?.users != null }
        assertTrue(users(manager)!!.home.managedUserAccess.manage)
        // A manager may manage users but not delete them.
        assertTrue(!users(manager)!!.home.managedUserAccess.delete)

        // Role permissions (root): sellers lose "create reports", then get it back.
        val root = signedInModel("demo_root")
        root.openMaintenanceAdministration()
        root.openRolePermissions()
        until(root) { (it.mutableScreen.value as? SessionScreen.RolePermissions)?.draft != null }
        root.setRolePermissionRole("seller")
        // Records the seeded value so that the toggle-and-save round trip works whatever the seed
        // holds, and the second save restores it for other tests.
        val before = (root.mutableScreen.value as SessionScreen.RolePermissions).draft!!.get("seller", RolePermission.canCreateReports)
        root.toggleRolePermission(RolePermission.canCreateReports)
        root.saveRolePermissions()
        // The wait checks `original`, the last saved copy, and requires that neither a load nor a
        // save is still running.
        until(root) { (it.mutableScreen.value as? SessionScreen.RolePermissions)?.let { s -> !s.saving && !s.loading && s.original?.get("seller", RolePermission.canCreateReports) == !before } == true }
        root.toggleRolePermission(RolePermission.canCreateReports)
        root.saveRolePermissions()
        until(root) { (it.mutableScreen.value as? SessionScreen.RolePermissions)?.let { s -> !s.saving && !s.loading && s.original?.get("seller", RolePermission.canCreateReports) == before } == true }
        // No message is left after a successful save.
        assertNull((root.mutableScreen.value as SessionScreen.RolePermissions).message)
    }
}
