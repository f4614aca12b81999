package com.bravilia.aa.nativeapp

/** The user-management rights a role has when its organization configures none. */
val Profile.managedUserAccessDefaults: ManagedUserAccess
    get() = ManagedUserAccess(
        manage = RolePermission.canManageUsers.defaultFor(permissionsRole),
        delete = RolePermission.canDeleteUsers.defaultFor(permissionsRole),
    )
