/*
 * Signs in as the director, waits for the account socket to report connected for that session, and
 * then saves the director's own user unchanged from the managed-users editor. It checks that both
 * profile-updated strings appear, and that dismissing the notice removes it from the screen and
 * clears it in the model. The socket wait comes before the save, so the update is published while
 * the link is up.
 */
package com.bravilia.aa.nativeapp

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Against the stand-in: the profile notice after user:profile_updated. */
@RunWith(AndroidJUnit4::class)
class ProfileNoticeTest : SignInFlow() {
    private fun users() = model.mutableScreen.value as? SessionScreen.ManagedUsers

    @Test
    fun savedProfileIsAnnouncedToItsOwnerWithTheNotice() {
        val home = signIn("demo_director", "demo-pass") as SessionScreen.Home
        // The `===` check ties the status to this sign-in's session object, so a status left from
        // an earlier session cannot satisfy the wait.
        compose.waitUntil(30_000) { idled { model.mutableAccountSocketStatus.value?.let { it.session === home.session && it.connected } == true } }
        // The director saves their own user unchanged; the users screen publishes the profile update.
        model.openManagedUsers()
        // The wait needs the director's own id in the list, so the editor below opens an entry
        // that is already loaded.
        compose.waitUntil(15_000) { idled { users()?.users?.any { it.id == home.session.profile.id } == true } }
        model.openManagedUserEditor(home.session.profile.id)
        // A non-null draft means the editor has loaded the user, so the save has something to
        // send.
        compose.waitUntil(15_000) { idled { users()?.editor?.draft != null } }
        model.saveManagedUser()
        compose.waitUntil(15_000) { idled { shows(R.string.account_profile_updated) && shows(R.string.account_profile_updated_rights) } }
        // A tap dismisses it.
        model.dismissAccountProfileNotice(model.accountProfileNotice.value!!)
        compose.waitUntil(5_000) { idled { !shows(R.string.account_profile_updated) } }
        // This checks the model as well as the screen, so a notice that is hidden but not cleared
        // still fails.
        assertTrue(model.accountProfileNotice.value == null)
    }
}
