/*
 * Returns the given session only while connected, and null otherwise, which hides the session when
 * offline.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.ExperimentalCoroutinesApi

@OptIn(ExperimentalCoroutinesApi::class)
private class ConnectedSessionFilter {
  operator fun invoke(session: Session?, connected: Boolean): Session? = if (connected) {
    session
  } else {
    null
  }
}
