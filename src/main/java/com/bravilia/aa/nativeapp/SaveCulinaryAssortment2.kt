/*
 * Calls api.culinaryAssortment with just the session, returning its CulinaryAssortmentBoard.
 */
package com.bravilia.aa.nativeapp

private suspend fun SessionViewModel.saveCulinaryAssortment(
    session: Session,
): CulinaryAssortmentBoard =
    api.culinaryAssortment(session)
