/*
 * Drives the messenger's group and community sheets through the app model from a signed-in
 * session, waiting on screen state between steps. The helpers poll model.mutableScreen inside
 * compose.waitUntil until the screen is a Messenger that is not refreshing and meets a caller's
 * predicate, then return it. panel additionally needs an open community panel that is not saving.
 * Every model call is followed by such a wait, so each step acts on the result of the one before.
 * When the build's base URL is another address, both tests only check that the messenger is
 * unavailable, then stop.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithContentDescription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * From the app's start (built for https://platform.example, see MessengerStartTest):
 * a group opened from its row is renamed, described, gains a member and is left; a community is
 * created from the Communities tab, gets a channel that is renamed and deleted, and members are
 * invited and removed.
 */
class MessengerGroupsTest : NotesFlow() {
    private fun messenger(until: (SessionScreen.Messenger) -> Boolean): SessionScreen.Messenger {
        // The caller's predicate is checked only once refreshing is false, and after 30 seconds
        // the wait fails the test instead of hanging.
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as? SessionScreen.Messenger)?.let { !it.refreshing && until(it) } == true } }
        // The screen is read again after the wait, which ends only on a Messenger that meets the
        // predicate.
        return model.mutableScreen.value as SessionScreen.Messenger
    }

    /**
     * A null community panel counts as not ready, so every wait through panel also needs the panel
     * open.
     */
    private fun panel(until: (MessengerCommunityPanel) -> Boolean) =
        messenger { s -> s.communityPanel?.let { !it.saving && until(it) } == true }

    @Test
    fun groupAndCommunityFromTheMessenger() {
        val home = signIn("demo_manager", "demo-pass") as SessionScreen.Home
        if (BuildConfig.PHP_API_BASE_URL.trim() != "https://platform.example") {
            assertTrue(!model.messengerAvailable(home.session))
            return
        }
        tap(text(R.string.messenger))
        tap("Команда S02")
        // Waiting for !loading means the opened group's messages are in before its panel is
        // opened.
        messenger { it.conversation?.id == "c-s02-team" && !it.loading }
        model.openMessengerGroupPanel()
        messenger { it.groupPanel?.loadingContacts == false }
        compose.waitUntil(30_000) { idled { shows(text(R.string.messenger_group_name)) } }
        model.editMessengerGroup("Команда S02 утро", "Утренняя смена")
        // Requiring both saving false and the new title means the edit has reached the
        // conversation before its description is checked.
        val edited = messenger { it.groupPanel?.saving == false && it.conversation?.title == "Команда S02 утро" }.conversation!!
        assertEquals("Утренняя смена", edited.description)
        model.inviteMessengerGroup(setOf("102"))
        // The invite counts as applied once user 102 shows among the conversation's members.
        messenger { s -> s.groupPanel?.saving == false && s.conversation!!.members.any { it.id == "102" } }
        model.leaveMessengerGroup()
        // Leaving closes the conversation, and the left group must then be missing from the chats
        // list.
        val lists = messenger { it.conversation == null }
        assertTrue(lists.conversations.none { it.id == "c-s02-team" })

        tap(text(R.string.messenger_communities))
        messenger { it.communities.isNotEmpty() }
        model.startMessengerCommunity()
        // The Create page must have its contacts loaded before invitees 102 and 104 are passed in.
        panel { it.page == CommunityPage.Create && it.contacts != null }
        model.createMessengerCommunity("Склады", "Склады сети", setOf("102", "104"))
        // The new community is found by its name, because its id only comes back from the server.
        val created = messenger { s -> s.communityPanel == null && s.communities.any { it.name == "Склады" } }
            .communities.single { it.name == "Склады" }
        model.openCommunity(created)
        panel { it.members != null }
        model.addMessengerCommunityChannel("Приёмка")
        val channel = messenger { s -> s.communityPanel?.saving == false && s.community!!.channels.any { it.title == "Приёмка" } }
            .community!!.channels.single { it.title == "Приёмка" }
        // The page is opened with the new channel's id, so the rename and delete below act on that
        // channel.
        model.showCommunityPage(CommunityPage.Channel, channel.id)
        panel { it.channelMembers != null }
        model.renameMessengerCommunityChannel("Приёмка товара")
        messenger { s -> s.communityPanel?.saving == false && s.community!!.channels.any { it.id == channel.id && it.title == "Приёмка товара" } }
        model.deleteMessengerCommunityChannel()
        // After the delete, the panel is back on the Info page and the channel's id is no longer
        // listed.
        messenger { s -> s.communityPanel?.page == CommunityPage.Info && s.community!!.channels.none { it.id == channel.id } }

        model.showCommunityPage(CommunityPage.Invite)
        panel { it.contacts != null }
        model.inviteMessengerCommunityMembers(setOf("105"))
        val member = panel { p -> p.members.orEmpty().any { it.id == "105" } }.communityPanel!!.members!!.single { it.id == "105" }
        model.removeMessengerCommunityMember(member, false)
        panel { p -> p.members.orEmpty().none { it.id == "105" } }
        model.closeCommunityPanel()
        // Closing the panel also clears the selected community.
        assertNull(messenger { it.communityPanel == null }.community)
    }
}

/** The channel page from the app's start (its own class: one sign-in a class): a channel's row in a community's sheet opens the channel's page, its name to rename and its members. */
class MessengerChannelPageTest : NotesFlow() {
    @Test
    fun channelRowOpensItsPage() {
        val home = signIn("demo_manager", "demo-pass") as SessionScreen.Home
        if (BuildConfig.PHP_API_BASE_URL.trim() != "https://platform.example") {
            assertTrue(!model.messengerAvailable(home.session))
            return
        }
        tap(text(R.string.messenger))
        tap(text(R.string.messenger_communities))
        tap("Магазины")
        tap("Новости")
        // The channel page counts as loaded only when exactly four channel members have arrived.
        compose.waitUntil(30_000) { idled { (model.mutableScreen.value as? SessionScreen.Messenger)?.communityPanel?.let { it.page == CommunityPage.Channel && it.channelMembers?.size == 4 } == true } }
        compose.waitUntil(30_000) { idled { shows(text(R.string.messenger_community_channel_settings)) } }
        // The name field is found by its content description and must show the channel's current
        // name.
        compose.onNodeWithContentDescription(text(R.string.messenger_community_channel_name)).assertTextEquals("Новости")
    }
}
