/*
 * Names the pages of the message action flow: menu, edit and remove.
 */
package com.bravilia.aa.nativeapp

internal enum class MessageActionPage {
    Menu,
    Edit,
    Remove
}
