/*
 * Holds one typed setting field and checks candidate values before they are stored.
 */
package com.bravilia.aa.nativeapp

data class PlatformSettingField(
    val id: String,
    val label: String,
    val type: String,
    val value: String,
) {
    /**
     * Rejects values over 8192 UTF-8 bytes; "bool" fields accept only "0" or "1".
     */
    fun accepts(value: String) = value.encodeToByteArray().size <= 8192 &&
        (type != "bool" || value == "0" || value == "1")
}
