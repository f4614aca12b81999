/*
 * Binds a position id to the socket the lease was taken through.
 */
package com.bravilia.aa.nativeapp

import io.socket.client.Socket

data class NoSalesPositionLease(
    val socket: Socket,
    val id: NoSalesPositionId
)
