/*
 * Bundles an added count, a running total and an overflow flag.
 */
package com.bravilia.aa.nativeapp

data class StorefrontAttachmentNotice(val added: Int, val total: Int, val overflow: Boolean)
