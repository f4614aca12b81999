package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.MutableSharedFlow

/** Push tokens the messaging service receives, handed on to the registration that serves the account. */
internal val newPushTokens = MutableSharedFlow<String>(extraBufferCapacity = 8)
