package com.bravilia.aa.nativeapp

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

/** From the start: a storefront's photos in a grid; one opens in the preview and closes. */
class StorefrontPhotosTest : StorefrontFlow() {
    private fun described(label: String) = compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun photoHistoryOpensThePreview() {
        openStore()
        model.openStorefrontHistory("sf-401", StorefrontHistoryKind.Photos)
        assertEquals(1, settled { it.history?.reports?.isNotEmpty() == true }.history!!.photos.size)
        await { described("Фото витрины") }
        compose.onAllNodesWithContentDescription("Фото витрины")[0].performClick()
        // The preview: the photo downloaded from the stand-in, with the store's code on it.
        await { described("Магазин: S04") }
        compose.onAllNodesWithContentDescription("Закрыть")[0].performClick()
        await { screen.history?.photo == null && screen.history != null }
    }
}
