/*
 * Adapts a per-item content-type function to an index: invoke(i) applies it to items[i], and an
 * out-of-range i throws.
 */
package com.bravilia.aa.nativeapp

private class InviteContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
