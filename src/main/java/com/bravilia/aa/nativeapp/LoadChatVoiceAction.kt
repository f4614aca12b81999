/*
 * Suspending callback that loads a chat voice clip from a URL into a File, passing the messenger
 * screen's session and offline flag along with the URL to the model.
 */
package com.bravilia.aa.nativeapp

import java.io.File

internal class LoadChatVoiceAction(
    private val model: SessionViewModel,
    private val screen: SessionScreen.Messenger
) : suspend (String) -> File {
    /**
     * Reads session and offline through screen.home on each call, so every load uses the values
     * screen.home holds at that moment.
     */
    override suspend fun invoke(url: String): File = model.loadChatVoice(
        screen.home.session,
        url,
        screen.home.offline
    )
}
