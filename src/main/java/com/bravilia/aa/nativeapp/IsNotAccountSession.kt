/*
 * True unless the account home holds this exact session instance, compared by identity.
 */
package com.bravilia.aa.nativeapp

internal fun SessionScreen.isNotAccountSession(session: Session): Boolean =
    accountHome?.session !== session
