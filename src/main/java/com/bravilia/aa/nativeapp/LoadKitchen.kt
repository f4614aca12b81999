package com.bravilia.aa.nativeapp

/** Puts a kitchen plan result on the screen that asked for it. */
internal object LoadKitchen {
    /**
     * Shows [result] while the kitchen still shows [expected]'s account and day; returns the
     * screen it showed, or null when the screen moved on.
     */
    fun publish(active: SessionViewModel, expected: SessionScreen.Kitchen, result: KitchenPlanResult): SessionScreen.Kitchen? {
        val shown = active.mutableScreen.value as? SessionScreen.Kitchen ?: return null
        if (shown.home.session !== expected.home.session || shown.day != expected.day) return null
        return shown.copy(plan = result.plan ?: shown.plan.takeUnless { result.denied }, loading = false, failed = result.failed)
            .also { active.mutableScreen.value = it }
    }
}
