package com.bravilia.aa.nativeapp

import android.content.Context
import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Every schema change needs the version raised by one and a matching AutoMigration added. With
 * exportSchema on, Room derives each step from the exported schemas of both versions. No
 * destructive fallback is set, so a stored database with no path to 18 fails to open.
 */
@Database(
    entities = [SessionRecord::class, FlutterSessionImport::class, CatalogSyncState::class,
        ProductSnapshot::class, ProductPhotoCache::class, StockActualizationRow::class,
        PickingBatch::class, Receipt::class, KitchenPlan::class, ChatTextOutbox::class,
        StorefrontPreference::class, ArchiveSyncState::class, ArchiveDocument::class,
        PendingArchiveAccess::class, StoreTaskFeed::class, StoreTask::class,
        StoreTaskUploadQueue::class, NoSalesSync::class, NoSalesProductSnapshot::class,
        NoSalesDraftRow::class, NoSalesProductPhoto::class, StoreTaskReportCache::class,
        NoSalesSale::class, CulinarySync::class, CulinarySale::class, CulinaryRow::class,
        CulinaryPreorder::class, CulinaryPreorderSync::class, CulinaryPreorderDraft::class,
        StoreSnapshotRow::class, IlliquidsDraft::class, IlliquidsReadRequest::class,
        CulinaryDraft::class, CulinaryOverview::class, CulinaryHistory::class], version = 18,
    autoMigrations = [AutoMigration(from = 1, to = 2), AutoMigration(from = 2, to = 3),
        AutoMigration(from = 3, to = 4), AutoMigration(from = 4, to = 5),
        AutoMigration(from = 5, to = 6), AutoMigration(from = 6, to = 7),
        AutoMigration(from = 7, to = 8), AutoMigration(from = 8, to = 9),
        AutoMigration(from = 9, to = 10), AutoMigration(from = 10, to = 11),
        AutoMigration(from = 11, to = 12), AutoMigration(from = 12, to = 13),
        AutoMigration(from = 13, to = 14), AutoMigration(from = 14, to = 15),
        AutoMigration(from = 15, to = 16), AutoMigration(from = 16, to = 17),
        AutoMigration(from = 17, to = 18)], exportSchema = true)
abstract class SessionDatabase : RoomDatabase() {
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
         * Each call builds a separate instance over art-analytics.db. The file is opened and
         * migrated on first use, not inside build().
         */
        fun open(context: Context): SessionDatabase =
            Room.databaseBuilder(context, SessionDatabase::class.java, "art-analytics.db").build()
    }
}
