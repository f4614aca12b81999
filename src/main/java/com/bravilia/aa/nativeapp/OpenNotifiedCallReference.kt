/*
 * Takes a bound reference to the receiving view model's openNotifiedCall without calling it.
 */
package com.bravilia.aa.nativeapp

private suspend fun SessionViewModel.openNotifiedCallReference() {
    ::openNotifiedCall
}
