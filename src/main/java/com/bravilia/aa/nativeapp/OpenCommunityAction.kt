/*
 * Wraps opening one community as a no-argument callback on the model.
 */
package com.bravilia.aa.nativeapp

internal class OpenCommunityAction(
    private val model: SessionViewModel,
    private val community: ChatCommunity,
) : () -> Unit {
    override fun invoke() = model.openCommunity(community)
}
