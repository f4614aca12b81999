package com.bravilia.aa.nativeapp

/**
 * Статистика магазина внутри отчёта: число позиций, собранных позиций
 * и счётчики по фильтрам [IlliquidsFilter].
 */
data class ReportStoreStats(
    val total: Int,
    val checked: Int,
    val mixed: Int,
    val printing: Int,
    val absent: Int,
    val withPhoto: Int,
    val withoutPhoto: Int,
) {
    /**
     * Each count is independent, so one position can fall under several filters. Only an explicit
     * checked == true counts; a null check counts as unchecked.
     */
    constructor(positions: List<IlliquidsPosition>) : this(
        total = positions.size,
        checked = positions.count { it.check?.checked == true },
        mixed = positions.count { IlliquidsFilter.Mixed.matches(it) },
        printing = positions.count { IlliquidsFilter.Printing.matches(it) },
        absent = positions.count { IlliquidsFilter.Absent.matches(it) },
        withPhoto = positions.count { IlliquidsFilter.WithPhoto.matches(it) },
        // «Без фото» считается только среди позиций, у которых есть проверка.
        withoutPhoto = positions.count {
            // The null guard keeps positions without a check out of withoutPhoto, even when the
            // filter alone would match them.
            it.check != null && IlliquidsFilter.WithoutPhoto.matches(it)
        },
    )

    /** Магазин «собран»: every позиция помечена (и позиций вообще > 0). */
    val complete: Boolean get() = total > 0 && checked == total

    /** Доля собранного 0..1; 0, если позиций нет. */
    val ratio: Float get() = if (total == 0) 0f else checked.toFloat() / total
}
