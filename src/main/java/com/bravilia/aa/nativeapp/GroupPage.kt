/*
 * Pages a group screen can show, usable only within this file.
 */
package com.bravilia.aa.nativeapp

private enum class GroupPage { Info, Edit, Invite, Leave }
