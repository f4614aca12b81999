/*
 * Fetches one product's kitchen order history and stores the rows on the kitchen screen. It stores
 * them only if the screen still holds the same pending history object.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException
import org.json.JSONException

internal suspend fun SessionViewModel.loadKitchenOrderHistory(
    pending: KitchenOrderHistory,
    home: SessionScreen.Kitchen,
    product: String
) {
    // IO, JSON and auth failures all collapse into this error state; any other exception
    // propagates.
    val errored = pending.copy(error = R.string.kitchen_order_history_error)
    val next = try {
        pending.copy(
            rows = kitchenPlans.orderHistory(
                home.home.session,
                home.day,
                home.period,
                product
            )
        )
    } catch (error: IOException) {
        errored
    } catch (error: JSONException) {
        errored
    } catch (error: AuthException) {
        errored
    }
    val state = mutableScreen.value as? SessionScreen.Kitchen ?: return
    // The reference check discards results from a superseded request, so a late response cannot
    // overwrite newer history.
    if (state.orderHistory === pending) {
        mutableScreen.value = state.copy(orderHistory = next)
    }
}
