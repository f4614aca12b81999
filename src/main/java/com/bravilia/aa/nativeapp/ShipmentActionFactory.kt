package com.bravilia.aa.nativeapp

// Yields the action that opens a slot's shipment, or null while refreshing or when nothing can be changed.
private class ShipmentActionFactory(
    private val dayScreen: SessionScreen.Culinary,
    private val model: SessionViewModel,
    private val dish: CulinaryDish
) : (CulinarySlot, CulinaryShipmentBadgeData) -> (() -> Unit)? {
    override fun invoke(slot: CulinarySlot, badge: CulinaryShipmentBadgeData): (() -> Unit)? {
        // Refreshing always blocks the action. Otherwise any one of these enables it: a changeable
        // shipment, a non-null editor, or a strictly positive preorder. A zero or negative
        // preorder does not count.
        return if (
            !dayScreen.refreshing &&
            (
                model.canChangeCulinaryShipment(dayScreen, slot, badge) ||
                    badge.editor != null ||
                    badge.preorder.signum() > 0
                )
        ) {
            OpenCulinaryShipmentAction(model, dish, slot)
        } else {
            null
        }
    }
}
