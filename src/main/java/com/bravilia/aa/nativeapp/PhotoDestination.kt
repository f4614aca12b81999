/*
 * Enumerates three photo destinations: Notes, Tasks and Messenger.
 */
package com.bravilia.aa.nativeapp

enum class PhotoDestination { Notes, Tasks, Messenger }
