/*
 * Maps a chat contact to its id string as a reusable function object.
 */
package com.bravilia.aa.nativeapp

private object ChatContactIdSelector : (ChatContact) -> String {
    override fun invoke(contact: ChatContact): String = contact.id
}
