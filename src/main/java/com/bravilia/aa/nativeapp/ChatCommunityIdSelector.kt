/*
 * Maps a chat community to its id string as a reusable function object.
 */
package com.bravilia.aa.nativeapp

private object ChatCommunityIdSelector : (ChatCommunity) -> String {
    override fun invoke(community: ChatCommunity): String = community.id
}
