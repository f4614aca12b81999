/*
 * Refreshes culinary access through the session model, but only when the account is online and a
 * session exists.
 */
package com.bravilia.aa.nativeapp

internal fun MainActivity.refreshCulinaryAccess(accountOffline: Boolean, accountSession: Session?) {
    if (accountOffline) return
    accountSession?.let(sessionModel::refreshCulinaryAccess)
}
