/*
 * Defines the Room database: the entity list fixes its tables, the abstract accessors expose the
 * DAOs Room implements, and `open` builds it over one named file. The schema is at version 69,
 * with one auto-migration for each step from 1 to 69. A file stored at any version from 1 to 68 is
 * therefore upgraded by running every step in order; for example, version 10 runs 10→11, 11→12 and
 * so on up to 69. `SessionDao_Impl` is the generated implementation returned by `sessions()`.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Every schema change needs the version raised by one and a matching AutoMigration added. With
 * exportSchema on, Room derives each step from the exported schemas of both versions. No
 * destructive fallback is set, so a stored database with no path to 69 fails to open.
 */
@Database(
    entities = [SessionRecord::class, StoreSnapshot::class, CatalogProduct::class,
        CatalogStamp::class, PickingItem::class, PickingStore::class, PickingAccess::class,
        PickingPending::class, FlutterPickingImport::class, NoSalesEntry::class,
        FlutterSessionImport::class, NoSalesProductIndex::class, NoSalesProduct::class,
        NoSalesDraft::class, NoSalesEditAccess::class, NoSalesFlutterReceipt::class,
        NoSalesDailySale::class, NoSalesDailySnapshot::class, CulinaryCachedOverview::class,
        CulinaryDraft::class, CulinaryPostingCheck::class, CulinarySummaryReceipt::class,
        CulinaryInterimPhoto::class, FlutterCulinaryDraftImportRecord::class,
        CulinaryCachedHistory::class, CulinaryCachedPreorders::class, CulinaryPreorderDraft::class,
        CachedKitchenPlan::class, ArchiveAccess::class, CachedStorefront::class,
        StorefrontLocalVersion::class, StorefrontAssortmentState::class,
        StorefrontPendingPhoto::class, StockActualizationAccess::class,
        StockActualizationState::class, IlliquidsAccess::class, IlliquidsCandidate::class,
        IlliquidsCheck::class, IlliquidsDraft::class, StoreTaskSnapshot::class,
        StoreTaskReportDraft::class, PendingChatText::class], version = 69,
    autoMigrations = [AutoMigration(from = 1, to = 2), AutoMigration(from = 2, to = 3),
        AutoMigration(from = 3, to = 4), AutoMigration(from = 4, to = 5),
        AutoMigration(from = 5, to = 6), AutoMigration(from = 6, to = 7),
        AutoMigration(from = 7, to = 8), AutoMigration(from = 8, to = 9),
        AutoMigration(from = 9, to = 10), AutoMigration(from = 10, to = 11),
        AutoMigration(from = 11, to = 12), AutoMigration(from = 12, to = 13),
        AutoMigration(from = 13, to = 14), AutoMigration(from = 14, to = 15),
        AutoMigration(from = 15, to = 16), AutoMigration(from = 16, to = 17),
        AutoMigration(from = 17, to = 18), AutoMigration(from = 18, to = 19),
        AutoMigration(from = 19, to = 20), AutoMigration(from = 20, to = 21),
        AutoMigration(from = 21, to = 22), AutoMigration(from = 22, to = 23),
        AutoMigration(from = 23, to = 24), AutoMigration(from = 24, to = 25),
        AutoMigration(from = 25, to = 26), AutoMigration(from = 26, to = 27),
        AutoMigration(from = 27, to = 28), AutoMigration(from = 28, to = 29),
        AutoMigration(from = 29, to = 30), AutoMigration(from = 30, to = 31),
        AutoMigration(from = 31, to = 32), AutoMigration(from = 32, to = 33),
        AutoMigration(from = 33, to = 34), AutoMigration(from = 34, to = 35),
        AutoMigration(from = 35, to = 36), AutoMigration(from = 36, to = 37),
        AutoMigration(from = 37, to = 38), AutoMigration(from = 38, to = 39),
        AutoMigration(from = 39, to = 40), AutoMigration(from = 40, to = 41),
        AutoMigration(from = 41, to = 42), AutoMigration(from = 42, to = 43),
        AutoMigration(from = 43, to = 44), AutoMigration(from = 44, to = 45),
        AutoMigration(from = 45, to = 46), AutoMigration(from = 46, to = 47),
        AutoMigration(from = 47, to = 48), AutoMigration(from = 48, to = 49),
        AutoMigration(from = 49, to = 50), AutoMigration(from = 50, to = 51),
        AutoMigration(from = 51, to = 52), AutoMigration(from = 52, to = 53),
        AutoMigration(from = 53, to = 54), AutoMigration(from = 54, to = 55),
        AutoMigration(from = 55, to = 56), AutoMigration(from = 56, to = 57),
        AutoMigration(from = 57, to = 58), AutoMigration(from = 58, to = 59),
        AutoMigration(from = 59, to = 60), AutoMigration(from = 60, to = 61),
        AutoMigration(from = 61, to = 62), AutoMigration(from = 62, to = 63),
        AutoMigration(from = 63, to = 64), AutoMigration(from = 64, to = 65),
        AutoMigration(from = 65, to = 66), AutoMigration(from = 66, to = 67),
        AutoMigration(from = 67, to = 68), AutoMigration(from = 68, to = 69)], exportSchema = true)
/**
 * Room generates the concrete subclass, so each accessor must stay abstract, take no parameters
 * and return a type Room can implement as a DAO.
 */
abstract class SessionDatabase : RoomDatabase() {
    // Gives the session and import-marker operations; the other accessors each return a DAO over
    // their own subset of the entity tables.
    abstract fun sessions(): SessionDao

    abstract fun products(): ProductCatalogDao

    abstract fun stockActualization(): StockActualizationDao

    abstract fun picking(): PickingDao

    abstract fun kitchenPlans(): KitchenPlanDao

    abstract fun chatTextOutbox(): ChatTextOutboxDao

    abstract fun storefronts(): StorefrontDao

    abstract fun illiquidsRead(): IlliquidsReadDao

    abstract fun illiquidsDrafts(): IlliquidsDraftDao

    abstract fun archiveAccess(): ArchiveAccessDao

    abstract fun storeTasks(): StoreTaskDao

    abstract fun noSales(): NoSalesDao

    abstract fun noSalesProducts(): NoSalesProductsDao

    abstract fun noSalesDrafts(): NoSalesDraftDao

    abstract fun storeSnapshots(): StoreSnapshotDao

    abstract fun storeTaskReports(): StoreTaskReportDao

    abstract fun noSalesDailySales(): NoSalesDailySalesDao

    abstract fun culinaryDrafts(): CulinaryDraftDao

    abstract fun culinaryOverview(): CulinaryOverviewDao

    abstract fun culinaryHistory(): CulinaryHistoryDao

    abstract fun culinaryInterims(): CulinaryInterimDao

    abstract fun culinaryPreorders(): CulinaryPreorderDao

    abstract fun culinaryPreorderDrafts(): CulinaryPreorderDraftDao

    companion object {
        /**
         * Each call builds a separate instance over "art-analytics.db" in the app's database
         * directory. Only the auto-migrations from the annotation apply, and Room opens the file
         * lazily. As a result, a missing upgrade path or a failed migration surfaces on first
         * database access, not here.
         */
        fun open(context: Context): SessionDatabase =
            Room.databaseBuilder(context, SessionDatabase::class.java, "art-analytics.db").build()
    }
}
