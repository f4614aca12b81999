/*
 * Call state holding an optional incoming event, current call view and integer error, all null by
 * default.
 */
package com.bravilia.aa.nativeapp

data class MessengerCallState(
  val incoming: ChatCallEvent? = null,
  val current: MessengerCallView? = null,
  val error: Int? = null,
)
