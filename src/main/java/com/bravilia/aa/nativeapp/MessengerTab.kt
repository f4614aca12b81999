/*
 * Defines the three messenger tabs, each with a string-resource label and idle and active icon
 * characters.
 */
package com.bravilia.aa.nativeapp

enum class MessengerTab(val label: Int, val icon: Char, val activeIcon: Char) {
    Chats(R.string.messenger_chats, '\uf8bc', '\uf8bd'), Contacts(R.string.messenger_contacts, '\uf419', '\uf74d'), Communities(R.string.messenger_communities, '\uf8b5', '\uf8b5')
}
