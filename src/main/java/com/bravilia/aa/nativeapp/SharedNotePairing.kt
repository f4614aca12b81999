/*
 * Pairs a screen with optional shared images so that they can be collected together.
 */
package com.bravilia.aa.nativeapp

internal class SharedNotePairing {
    suspend operator fun invoke(
        screen: SessionScreen,
        images: SessionViewModel.SharedNoteImages?
    ): Pair<SessionScreen, SessionViewModel.SharedNoteImages?> = screen to images
}
