package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun IlliquidsProductScreenBody(
    hasEditAccess: Boolean,
    editor: IlliquidsEditor,
    model: SessionViewModel,
    isReadOnly: Boolean,
    home: SessionScreen.Home,
) {
    // Without edit access, the message replaces the form whatever isReadOnly says; a null
    // adminFlag counts as non-admin.
    when {
        !hasEditAccess -> Text(
            stringResource(R.string.illiquids_edit_access_revoked),
            modifier = Modifier.padding(14.dp),
        )
        else -> IlliquidsForm(
            editor = editor,
            model = model,
            isReadOnly = isReadOnly,
            isAdmin = home.session.profile.adminFlag == true,
        )
    }
}

@Composable
private fun IlliquidsProductScreenPosition(
    editor: IlliquidsEditor?,
    position: IlliquidsPosition,
    textMuted: Color,
    catalogDetails: State<CatalogStoreDetails?>,
) {
    when {
        // While an editor is open, none of the read-only position details are drawn.
        editor != null -> Unit
        else -> {
        val fields = catalogDetails.value?.fields
        IlliquidsPositionFields(position, textMuted, fields)
        position.check?.manager?.let { manager ->
            IlliquidText(stringResource(R.string.illiquids_checker, manager), textMuted, 14)
        }
        position.check?.checkedAt?.let { checkedAt ->
            IlliquidText(storefrontDateLabel(checkedAt), textMuted, 14)
        }
        }
    }
}

@Composable
private fun IlliquidsPositionFields(
    item: IlliquidsPosition,
    secondary: Color,
    catalogFields: List<CatalogStoreField>? = null,
) {
    IlliquidText(stringResource(R.string.product_article, item.article), secondary, 13)
    // A blank barcode is treated the same as a missing one.
    item.barcode?.takeIf { it.isNotBlank() }?.let { barcode ->
        IlliquidText(stringResource(R.string.product_barcode, barcode), secondary, 13)
    }
    item.networkSsr?.let { networkSsr ->
        IlliquidText(stringResource(R.string.illiquids_network_ssr, networkSsr), secondary, 13)
    }
    // Store-level values are shown only when the catalog has no field list or lists the field.
    item.storeSsr?.takeIf { catalogFields == null || catalogFields.contains(CatalogStoreField.Ssr) }?.let { storeSsr ->
        IlliquidText(stringResource(R.string.illiquids_store_ssr, illiquidsDecimal(storeSsr)), secondary, 13)
    }
    item.stock?.let { stock ->
        IlliquidText(stringResource(R.string.stock_actualization_stock, stockQuantity(stock)), secondary, 13)
    }
    // Same rule as the store value above: an empty field list hides the price, and only a null
    // list shows it unconditionally.
    item.price?.takeIf { catalogFields == null || catalogFields.contains(CatalogStoreField.Price) }?.let { price ->
        IlliquidText(stringResource(R.string.stock_actualization_price, illiquidsDecimal(price)), secondary, 13)
    }
    // A missing check or a null checked flag both count as unchecked.
    val checked = item.check?.checked == true
    val statusText = when {
        // Pending outranks checked, so an item with both a pending check and a completed check
        // still reads as pending; keep this order in step with the colour below.
        item.pending != null -> R.string.illiquids_pending_check
        checked -> R.string.illiquids_checked
        else -> R.string.illiquids_unchecked
    }
    // Amber while a check is pending, green once checked.
    val statusColor = when {
        item.pending != null -> Color(0xFFB45309)
        checked -> Color(0xFF16A34A)
        else -> secondary
    }
    IlliquidText(stringResource(statusText), statusColor, 13, FontWeight.SemiBold)
}
