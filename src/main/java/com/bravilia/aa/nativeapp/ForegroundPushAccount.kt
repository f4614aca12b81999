package com.bravilia.aa.nativeapp

import java.util.concurrent.atomic.AtomicReference

/** The account whose session is served in the foreground; pushes for other accounts are dropped. */
internal val foregroundPushAccount = AtomicReference<PushAccount?>(null)
