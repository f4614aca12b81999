package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

// A row is editable only for an active product of the current store, when it is not a
// pending import and not waiting on a reset check (unless that check ended in a conflict).
fun SessionScreen.NoSales.canEditRow(row: NoSalesWireRow): Boolean =
    canEdit &&
        store == row.storeCode &&
        activeProducts?.containsKey(row.productId) == true &&
        drafts[row.id]?.flutterImport == null &&
        drafts[row.id].let { it == null || !it.resetsCheck || it.state == "Conflict" } &&
        (home.session.profile.storeCode == null || home.session.profile.storeCode == row.storeCode)
