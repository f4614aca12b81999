/*
 * Takes a bound reference to the receiving view model's openNotifiedChat without calling it.
 */
package com.bravilia.aa.nativeapp

private suspend fun SessionViewModel.openNotifiedChatReference() {
    ::openNotifiedChat
}
