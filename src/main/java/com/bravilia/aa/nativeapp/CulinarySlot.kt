package com.bravilia.aa.nativeapp

/** Menu slots; every slot except Interim is a shipment checkpoint. */
enum class CulinarySlot(
    val wire: String,
    val time: String,
    val stockRequired: Boolean = false,
) {
    Morning("morning", "09:00", stockRequired = true),
    Noon("noon", "12:00"),
    Afternoon("afternoon", "14:00", stockRequired = true),
    Evening("evening", "17:00"),
    Late("late", "20:00"),
    Interim("interim", "");

    companion object {
        /**
         * Checkpoints keep declaration order, Morning through Late; Interim, which has no time, is
         * left out.
         */
        val checkpoints = entries.filterNot { it == Interim }
    }
}
