/*
 * Renders one dish row of a lazy list. It takes the dish at the given index and looks up its
 * checks and draft modifiers by dish id. It then hands these, with action objects, to
 * CulinaryDishCard. Each action is built inside remember, keyed on the model, the dish and, where
 * used, the screen, so it is rebuilt only when those change. Some actions are passed as null to
 * withhold them based on edit rights, profile, refresh state or day.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

private class CulinaryDishItem(
    private val items: List<CulinaryDish>,
    private val checks: Map<String, List<CulinaryCheck>>,
    private val drafts: Map<String, List<CulinaryDishModifier>>,
    private val dayScreen: SessionScreen.Culinary,
    private val canEdit: Boolean,
    private val model: SessionViewModel,
    private val controls: List<CulinaryControl>,
    private val dark: Boolean,
    private val accent: Color,
    private val today: String,
    private val accessDelegate: State<SessionState>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        // A dish missing from checks or drafts gets an empty list, not null.
        val list = checks[item.id].orEmpty()
        val modifiers = drafts[item.id].orEmpty()
        val home = dayScreen.home
        val session = home.session
        val local = dayScreen.offline
        val modifierAction = if (canEdit) remember(model, item) { EditDishAction(model, item) } else null
        val tap = if (dayScreen.refreshing) {
            null
        } else {
            remember(model, item) { DishDismissAction(model, item) }
        }
        val redo = remember(model, item, dayScreen) { AdjustDishAction(model, item, dayScreen) }
        // The adjust action is remembered even when the profile forbids it; only the value passed
        // on becomes null.
        val value = if (dayScreen.home.session.profile.canAdjustCulinaryMeans) redo else null
        val toggle = remember(model) { model::toggleRecurring }
        // Only offered for today's day, when settings may be managed and no refresh is running.
        val recur = if (!accessDelegate.value.manageSettings || dayScreen.refreshing || dayScreen.day != today) null else toggle
        val continuation = remember(model, item, dayScreen) { DishChangeAction(model, item, dayScreen) }
        val value2 = remember(model, item) { DishRemoveAction(model, item) }
        val update = remember(dayScreen, model, item) { DishUpdateAction(dayScreen, model, item) }
        CulinaryDishCard(item, list, modifiers, controls, session, local, dark, accent, model, modifierAction, continuation, tap, value2, update, recur, value)
    }
}
