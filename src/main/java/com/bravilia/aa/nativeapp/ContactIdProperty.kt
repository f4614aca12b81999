/*
 * Property reference to ChatContact.id; get casts its receiver, so non-contacts throw
 * ClassCastException.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.PropertyReference1Impl

private object ContactIdProperty : PropertyReference1Impl(ChatContact::class.java, "id", "getId()Ljava/lang/String;", 0) { override fun get(receiver: Any?): Any? = (receiver as ChatContact).id }
