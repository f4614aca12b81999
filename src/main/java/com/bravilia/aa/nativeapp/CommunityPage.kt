/*
 * Five community page values; declaration order sets each ordinal.
 */
package com.bravilia.aa.nativeapp

enum class CommunityPage { Create, Info, Edit, Invite, Channel }
