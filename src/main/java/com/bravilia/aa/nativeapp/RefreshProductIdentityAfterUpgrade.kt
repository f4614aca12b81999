package com.bravilia.aa.nativeapp

import androidx.room.migration.AutoMigrationSpec
import androidx.sqlite.db.SupportSQLiteDatabase

/** Сбрасывает состояние синхронизации каталога, чтобы после миграции он загрузился заново. */
class RefreshProductIdentityAfterUpgrade : AutoMigrationSpec {
    override fun onPostMigrate(db: SupportSQLiteDatabase) {
        // Resetting every row makes the next catalog sync load everything again instead of an
        // increment.
        db.execSQL("UPDATE catalog_sync_state SET generation = NULL, synchronizedAt = 0")
    }
}
