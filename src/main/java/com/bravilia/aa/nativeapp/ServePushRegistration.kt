/*
 * Passes the socket and the profile to the registration object's serve method.
 */
package com.bravilia.aa.nativeapp

import io.socket.client.Socket

internal suspend fun servePushRegistration(
    registration: AccountPushRegistration,
    socket: Socket,
    profile: Profile,
) = registration.serve(socket, profile)
