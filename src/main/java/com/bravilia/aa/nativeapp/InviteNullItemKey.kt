package com.bravilia.aa.nativeapp

// Default content type for invite rows: every contact maps to null.
private object InviteNullItemKey : (ChatContact) -> Any? {
    /**
     * Returning null puts every invite row in one shared content type.
     */
    override fun invoke(item: ChatContact): Any? = null
}
