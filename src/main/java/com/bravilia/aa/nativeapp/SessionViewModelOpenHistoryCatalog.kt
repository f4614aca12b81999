/*
 * Opens a product, or its catalog subgroup, from a no-sales report or an illiquids history after
 * checking catalog access. Each entry point reads the current screen and launches a coroutine into
 * the shared helper. The helper refreshes stock access unless offline, then finds the product in
 * the active catalog or in a store report. It builds a Search screen and shows it only if the user
 * has stayed where they were. An auth, I/O, JSON or SQLite exception quietly cancels the open.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import androidx.lifecycle.viewModelScope
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.io.IOException
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * Every early return leaves the screen untouched; onOpened runs only when a product, not a
 * subgroup, is opened.
 */
private suspend fun SessionViewModel.openHistoryCatalogEntry(
    screen: SessionScreen.Home,
    currentSession: Session,
    store: String?,
    article: String,
    openSubgroup: Boolean,
    source: SessionScreen,
    restoreListPosition: NoSalesListPosition?,
    onOpened: ((CatalogProduct) -> Unit)?
) {
    val resetSearch = try {
        if (!screen.offline && stock.refresh(currentSession, reuseCurrent = false) == CatalogSyncResult.AccessDenied) return
        val base = stock.catalogSearchAccess(currentSession)
        if (base.denied) return
        if (store != null) {
            // Access restricted to one store can open only that store's entries.
            base.restrictedStore?.takeIf { it != store }?.let { return }
            // Another store's entry also needs permission to view other stores.
            if (store != currentSession.profile.storeCode && !api.canViewOtherStores(currentSession)) return
        }
        // The store report is tried only when the article is missing from the active catalog and a
        // store is given; with a null store nothing opens.
        val product = catalog.activeProduct(currentSession, article)
            ?: store?.let {
                if (!screen.offline && catalog.refreshForReport(currentSession, it) == CatalogSyncResult.AccessDenied) return
                catalog.reportProduct(currentSession, it, article)
            }
            ?: return
        val subgroup = if (openSubgroup) {
            // Subgroup mode needs a non-blank subgroup2, otherwise nothing opens.
            product.subgroup2?.takeIf { it.isNotBlank() }?.let { CatalogSubgroup(it, product.id) } ?: return
        } else null
        val selectedProduct = product.takeUnless { openSubgroup }
        SessionScreen.Search(
            home = screen,
            selected = selectedProduct,
            subgroup = subgroup,
            catalogAccess = base,
            storeCode = store,
            restoreRequested = false,
            returnToHistory = true,
            returnTo = source,
        )
    } catch (e: AuthException) {
        return
    } catch (e: IOException) {
        return
    } catch (e: JSONException) {
        return
    } catch (e: SQLiteException) {
        return
    }
    // The calls above suspend, so the user may have left the source screen meanwhile.
    val current = mutableScreen.value
    // Only navigate while the user is still on the source screen (or the same notes thread).
    if (current !== source &&
        (current !is SessionScreen.Notes || source !is SessionScreen.Notes ||
            current.id != source.id || current.thread?.id != source.thread?.id || current.home.session !== currentSession)
    ) return
    cancelCatalogWork()
    // Carries the list position into the report screen so Back can scroll it back.
    val updatedSource = if (current is SessionScreen.NoSales && restoreListPosition != null) {
        current.copy(restoreListPosition = restoreListPosition)
    } else current
    // The live screen is used, which for a notes thread can be a newer copy than source.
    val targetSearch = resetSearch.copy(returnTo = updatedSource)
    mutableScreen.value = targetSearch
    targetSearch.subgroup?.let { loadCatalogSubgroup(targetSearch, it) }
    targetSearch.selected?.let { onOpened?.invoke(it) }
}

/** A position's swipe: its product ([subgroup] false) or its subgroup in the catalog; Back returns to the report at [restore]. */
internal fun SessionViewModel.openNoSalesCatalog(row: NoSalesWireRow, subgroup: Boolean, restore: NoSalesListPosition) {
    val source = mutableScreen.value as? SessionScreen.NoSales ?: return
    viewModelScope.launch { openHistoryCatalogEntry(source.home, source.home.session, row.storeCode, row.productId, subgroup, source, restore, null) }
}

/** A history position's swipe: its product in the catalog; Back returns to the history. */
internal fun SessionViewModel.openIlliquidsHistoryCatalog(check: IlliquidsCheck) {
    val source = mutableScreen.value as? SessionScreen.IlliquidsHistory ?: return
    val home = source.analytics.home
    viewModelScope.launch { openHistoryCatalogEntry(home, home.session, check.store, check.article, false, source, null, null) }
}
