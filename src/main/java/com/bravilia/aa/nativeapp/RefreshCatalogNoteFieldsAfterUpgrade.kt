package com.bravilia.aa.nativeapp

import androidx.room.migration.AutoMigrationSpec
import androidx.sqlite.db.SupportSQLiteDatabase

/** Сбрасывает состояние синхронизации, чтобы после миграции данные загрузились заново. */
class RefreshCatalogNoteFieldsAfterUpgrade : AutoMigrationSpec {
    override fun onPostMigrate(db: SupportSQLiteDatabase) {
        // A null generation and zero synchronizedAt on every row make the next sync treat all
        // stored access state as stale.
        db.execSQL("UPDATE stock_actualization_access SET generation = NULL, synchronizedAt = 0")
    }
}
