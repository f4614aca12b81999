/*
 * Property reference to ChatMember.id; get casts its receiver, so non-members throw
 * ClassCastException.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.PropertyReference1Impl

private object MemberIdProperty : PropertyReference1Impl(ChatMember::class.java, "id", "getId()Ljava/lang/String;", 0) { override fun get(receiver: Any?): Any? = (receiver as ChatMember).id }
