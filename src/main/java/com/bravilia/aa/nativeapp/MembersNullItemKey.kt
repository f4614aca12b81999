package com.bravilia.aa.nativeapp

// Default content type for member rows: every member maps to null.
private object MembersNullItemKey : (ChatMember) -> Any? {
    /**
     * Returning null puts every member row in one shared content type.
     */
    override fun invoke(item: ChatMember): Any? = null
}
