/*
 * Implements the SessionDatabase API on Room. It declares a 42-table SQLite schema at schema
 * version 69, checks an opened file against that schema, and hands out one lazily built DAO per
 * accessor. Room calls createOpenDelegate when it opens the file and drives the delegate's hooks
 * for creation, destructive reset, migration and validation. The 68 single-step auto migrations
 * from createAutoMigrations bring older files up to 69. The same 42 table names recur in
 * createAllTables, dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables,
 * so a table change must reach all five places. Every DAO receives this instance and so shares its
 * connections and invalidation tracker.
 */
package com.bravilia.aa.nativeapp

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Silences unchecked-cast and local-variable-naming warnings for the whole class. Without it, the
 * underscore-prefixed locals such as _columnsActiveSession would trip the naming check on every
 * block of onValidateSchema.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class SessionDatabase_Impl : SessionDatabase() {
  /**
   * Each holder uses Kotlin's default lazy, which is synchronized. The first accessor call builds
   * the DAO with this database, and later calls from any thread get that same object. No DAO is
   * built until someone asks for it. Passing this database lets the DAO's queries run on the
   * connections and invalidation tracker set up here.
   */
  private val _sessionDao: Lazy<SessionDao> = lazy {
    SessionDao_Impl(this)
  }

  /**
   * Built on the first call to storeSnapshots(). Like every holder here, it passes this database,
   * so writes made through it notify observers registered through any other DAO.
   */
  private val _storeSnapshotDao: Lazy<StoreSnapshotDao> = lazy {
    StoreSnapshotDao_Impl(this)
  }

  /**
   * Served by products(), whose name differs from the ProductCatalogDao type. When tracing catalog
   * access, search for both names.
   */
  private val _productCatalogDao: Lazy<ProductCatalogDao> = lazy {
    ProductCatalogDao_Impl(this)
  }

  /**
   * Served by picking(). Because the default lazy locks while initialising, it is built at most
   * once per database instance, even when several threads call the accessor at the same moment.
   */
  private val _pickingDao: Lazy<PickingDao> = lazy {
    PickingDao_Impl(this)
  }

  /**
   * Served by noSales(). The four no-sales holders are independent objects, so creating one does
   * not build the others.
   */
  private val _noSalesDao: Lazy<NoSalesDao> = lazy {
    NoSalesDao_Impl(this)
  }

  /**
   * Served by noSalesProducts(). Its implementation class is also consulted in
   * getRequiredTypeConverterClasses, so the converters it declares are tied to this database even
   * before the holder is first used.
   */
  private val _noSalesProductsDao: Lazy<NoSalesProductsDao> = lazy {
    NoSalesProductsDao_Impl(this)
  }

  /**
   * Served by noSalesDrafts(). The accessor name is plural while the DAO type name is singular.
   */
  private val _noSalesDraftDao: Lazy<NoSalesDraftDao> = lazy {
    NoSalesDraftDao_Impl(this)
  }

  /**
   * Served by noSalesDailySales(). Nothing in this class ties it to particular tables; its own
   * queries decide which of the 42 tables it reads or writes.
   */
  private val _noSalesDailySalesDao: Lazy<NoSalesDailySalesDao> = lazy {
    NoSalesDailySalesDao_Impl(this)
  }

  /**
   * Served by culinaryOverview(). It is the first of six culinary holders; each is built
   * separately on its own first access.
   */
  private val _culinaryOverviewDao: Lazy<CulinaryOverviewDao> = lazy {
    CulinaryOverviewDao_Impl(this)
  }

  /**
   * Served by culinaryDrafts(). Like the others, it is created once and then reused for the
   * lifetime of this database object.
   */
  private val _culinaryDraftDao: Lazy<CulinaryDraftDao> = lazy {
    CulinaryDraftDao_Impl(this)
  }

  /**
   * Served by culinaryInterims().
   */
  private val _culinaryInterimDao: Lazy<CulinaryInterimDao> = lazy {
    CulinaryInterimDao_Impl(this)
  }

  /**
   * Served by culinaryHistory().
   */
  private val _culinaryHistoryDao: Lazy<CulinaryHistoryDao> = lazy {
    CulinaryHistoryDao_Impl(this)
  }

  /**
   * Served by culinaryPreorders(). A separate holder, served by culinaryPreorderDrafts(), follows
   * below.
   */
  private val _culinaryPreorderDao: Lazy<CulinaryPreorderDao> = lazy {
    CulinaryPreorderDao_Impl(this)
  }

  /**
   * Served by culinaryPreorderDrafts().
   */
  private val _culinaryPreorderDraftDao: Lazy<CulinaryPreorderDraftDao> = lazy {
    CulinaryPreorderDraftDao_Impl(this)
  }

  /**
   * Served by kitchenPlans(). As with every holder, the lazy wrapper means an unused DAO costs
   * nothing beyond this field.
   */
  private val _kitchenPlanDao: Lazy<KitchenPlanDao> = lazy {
    KitchenPlanDao_Impl(this)
  }

  /**
   * Served by archiveAccess(). The accessor and the holder share a name stem, but the accessor
   * drops the Dao suffix.
   */
  private val _archiveAccessDao: Lazy<ArchiveAccessDao> = lazy {
    ArchiveAccessDao_Impl(this)
  }

  /**
   * Served by storefronts(), which returns the single StorefrontDao type.
   */
  private val _storefrontDao: Lazy<StorefrontDao> = lazy {
    StorefrontDao_Impl(this)
  }

  /**
   * Served by stockActualization().
   */
  private val _stockActualizationDao: Lazy<StockActualizationDao> = lazy {
    StockActualizationDao_Impl(this)
  }

  /**
   * Served by illiquidsRead(). It is a separate object from the IlliquidsDraftDao holder declared
   * further down.
   */
  private val _illiquidsReadDao: Lazy<IlliquidsReadDao> = lazy {
    IlliquidsReadDao_Impl(this)
  }

  /**
   * Served by storeTasks().
   */
  private val _storeTaskDao: Lazy<StoreTaskDao> = lazy {
    StoreTaskDao_Impl(this)
  }

  /**
   * Served by storeTaskReports().
   */
  private val _storeTaskReportDao: Lazy<StoreTaskReportDao> = lazy {
    StoreTaskReportDao_Impl(this)
  }

  /**
   * Served by illiquidsDrafts(). It is declared after the store task holders, but holder order has
   * no effect because each one initialises on its own.
   */
  private val _illiquidsDraftDao: Lazy<IlliquidsDraftDao> = lazy {
    IlliquidsDraftDao_Impl(this)
  }

  /**
   * Served by chatTextOutbox(). It is the last of the 23 holders, and each holder has one accessor
   * at the end of the class.
   */
  private val _chatTextOutboxDao: Lazy<ChatTextOutboxDao> = lazy {
    ChatTextOutboxDao_Impl(this)
  }

  /**
   * Room calls this while setting up the database to get the object that creates, drops, checks
   * and opens the schema. All of that logic lives in the anonymous delegate below.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // 69 is the schema version that Room compares with the version stored in the file, to choose
    // between creating, migrating or simply opening. The first hash string is the same literal
    // written into room_master_table in createAllTables, and Room compares the stored value with
    // it on each open, so the two occurrences must stay identical. The second string is another
    // hash that Room also accepts when it makes that comparison.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(69, "086bd1369235da5297eff910cdafd309", "3d0c921c203fee4b0fa8c0dbc8fd2547") {
      // Runs when the file has no schema yet, and again after a destructive reset. IF NOT EXISTS
      // turns each statement into a no-op for a table that is already present, so a rerun does not
      // fail, but it also never changes the columns of an existing table.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Backticks quote every identifier, so no name has to be checked against SQL keywords.
        // PRIMARY KEY(`slot`) on a single INTEGER column makes slot the table's rowid, so a lookup
        // by slot is a direct rowid lookup. The three sealed* columns are nullable BLOBs, and all
        // identity texts except storeCode, branding and avatar reject NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `active_session` (`slot` INTEGER NOT NULL, `endpoint` TEXT NOT NULL, `actorId` TEXT NOT NULL, `username` TEXT NOT NULL, `fullName` TEXT NOT NULL, `organization` TEXT NOT NULL, `organizationName` TEXT NOT NULL, `storeCode` TEXT, `role` TEXT NOT NULL, `sealedCulinarySession` BLOB, `branding` TEXT, `sealedChatSession` BLOB, `adminFlag` INTEGER, `sealedPlatformSession` BLOB, `avatar` TEXT, PRIMARY KEY(`slot`))")
        // SQLite enforces a composite key through an automatic unique index. A second row with the
        // same endpoint, organization, actorId and code therefore fails with a constraint error
        // unless the statement asks for replace or ignore. Example: the same code under two
        // different actorIds gives two separate rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `store_snapshot` (`endpoint` TEXT NOT NULL, `organization` TEXT NOT NULL, `actorId` TEXT NOT NULL, `code` TEXT NOT NULL, `title` TEXT NOT NULL, PRIMARY KEY(`endpoint`, `organization`, `actorId`, `code`))")
        // Keyed by (scope, id). Besides the key, name, barcode, active, sortName, searchText and
        // exactBarcodes reject NULL. A product row therefore needs those values even when every
        // price, quantity and minimum column is null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `product_snapshot` (`scope` TEXT NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `barcode` TEXT NOT NULL, `sku` TEXT, `category` TEXT, `subgroup1` TEXT, `subgroup2` TEXT, `unit` TEXT, `imageUrl` TEXT, `version` INTEGER, `active` INTEGER NOT NULL, `sortName` TEXT NOT NULL, `searchText` TEXT NOT NULL, `exactBarcodes` TEXT NOT NULL, `basePrice` REAL, `manager` TEXT, `baseQuantity` REAL, `description` TEXT, `cluster` TEXT, `baseMinimum` REAL, `createdAt` TEXT, `updatedAt` TEXT, `lastModifiedBy` TEXT, PRIMARY KEY(`scope`, `id`))")
        // synchronizedAt is stored as INTEGER, while times such as checkedAt in other tables are
        // TEXT, so the schema mixes both forms of time value. The three *Included columns may be
        // null, so a row can record a sync time without any of them set.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `catalog_sync_state` (`scope` TEXT NOT NULL, `generation` TEXT, `synchronizedAt` INTEGER NOT NULL, `priceIncluded` INTEGER, `quantityIncluded` INTEGER, `minimumIncluded` INTEGER, PRIMARY KEY(`scope`))")
        // Every warehouse table leads its key with scope. The key's own index can therefore serve
        // a query filtered only by scope. store and article are ordinary required columns, so
        // items with the same store and article but different ids coexist.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `warehouse_items` (`scope` TEXT NOT NULL, `id` TEXT NOT NULL, `store` TEXT NOT NULL, `article` TEXT NOT NULL, `name` TEXT NOT NULL, `barcode` TEXT, `source` TEXT NOT NULL, `quantity` INTEGER NOT NULL, `checkedAt` TEXT NOT NULL, `manager` TEXT, `pickedBy` TEXT, `collected` INTEGER, `version` INTEGER NOT NULL, PRIMARY KEY(`scope`, `id`))")
        // One title per store code within a scope. The key is just (scope, code), so the same code
        // under another scope is a separate row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `warehouse_stores` (`scope` TEXT NOT NULL, `code` TEXT NOT NULL, `title` TEXT NOT NULL, PRIMARY KEY(`scope`, `code`))")
        // At most one canCollect value per scope. A scope with no row has no value at all, which
        // is a different case from a stored 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `warehouse_access` (`scope` TEXT NOT NULL, `canCollect` INTEGER NOT NULL, PRIMARY KEY(`scope`))")
        // desired, baseVersion and conflict are required integers. attempt, submitted and
        // submittedVersion may be null, so a row can exist before any of those three is set.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `warehouse_pending` (`scope` TEXT NOT NULL, `requestId` TEXT NOT NULL, `desired` INTEGER NOT NULL, `baseVersion` INTEGER NOT NULL, `attempt` TEXT, `submitted` INTEGER, `submittedVersion` INTEGER, `conflict` INTEGER NOT NULL, PRIMARY KEY(`scope`, `requestId`))")
        // The table holds only its two key columns. A row can only record that a (scope,
        // operation) pair is present, and inserting the same pair again hits the key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `flutter_picking_import` (`scope` TEXT NOT NULL, `operation` TEXT NOT NULL, PRIMARY KEY(`scope`, `operation`))")
        // recentlyConfirmed is NOT NULL DEFAULT 0, so an insert that omits it stores 0. SQLite's
        // ALTER TABLE ADD COLUMN accepts a NOT NULL column only when it has a non-null default, so
        // columns with defaults like this one are the kind a migration can add to a table that
        // already has rows. synced, by contrast, has no default and must always be given.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `no_sales_snapshot` (`scope` TEXT NOT NULL, `recentlyConfirmed` INTEGER NOT NULL DEFAULT 0, `resetPreviousCheckedAt` TEXT, `id` TEXT NOT NULL, `productId` TEXT NOT NULL, `barcode` TEXT, `productName` TEXT, `storeCode` TEXT NOT NULL, `showcase` INTEGER, `priceTag` INTEGER, `availability` INTEGER, `requestQuantity` INTEGER, `createdAt` TEXT, `checkedAt` TEXT, `userId` TEXT, `userName` TEXT, `photoUrl` TEXT, `synced` INTEGER NOT NULL, `requestStatus` TEXT, `priceTagType` TEXT, `priceTagQuantity` TEXT, `pickingCollected` INTEGER, `showcaseMissing` INTEGER, `priceTagMissing` INTEGER, `excludeUntil` TEXT, `requestQuantityDecimal` TEXT, PRIMARY KEY(`scope`, `id`))")
        // A single INTEGER key column and nothing else. A row only marks a slot number, using the
        // same key type as active_session.slot.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `flutter_session_import` (`slot` INTEGER NOT NULL, PRIMARY KEY(`slot`))")
        // One nullable generation text per (scope, store). A row with generation null still marks
        // the pair as present.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `no_sales_product_index` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `generation` TEXT, PRIMARY KEY(`scope`, `store`))")
        // Keyed by (scope, store, productId). All six measures are nullable, so a product row may
        // carry any subset of stock, salePrice, ssr, status, receiptDate and receiptQuantity.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `no_sales_products` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `productId` TEXT NOT NULL, `stock` REAL, `salePrice` REAL, `ssr` REAL, `status` TEXT, `receiptDate` TEXT, `receiptQuantity` REAL, PRIMARY KEY(`scope`, `store`, `productId`))")
        // The key is (scope, recordId), not the store and product, so several drafts for one store
        // and product can coexist. removePhoto is NOT NULL DEFAULT 0, which lets inserts omit it.
        // showcase and priceTag are required here, even though the same names are nullable in
        // no_sales_snapshot.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `no_sales_drafts` (`scope` TEXT NOT NULL, `recordId` TEXT NOT NULL, `store` TEXT NOT NULL, `product` TEXT NOT NULL, `operation` TEXT NOT NULL, `baseline` TEXT NOT NULL, `showcase` INTEGER NOT NULL, `priceTag` INTEGER NOT NULL, `availability` INTEGER, `quantity` INTEGER, `checkedAt` TEXT NOT NULL, `state` TEXT NOT NULL, `flutterImport` TEXT, `resetFromVersion` INTEGER, `submittedVersion` INTEGER, `localPhoto` TEXT, `uploadedPhoto` TEXT, `exclusionEdit` TEXT, `printFormat` TEXT, `printQuantity` INTEGER, `removePhoto` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`scope`, `recordId`))")
        // showReportButtons defaults to 1, the only default of 1 in this schema. An insert that
        // omits it stores 1, while allowed has no default and must be given.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `no_sales_edit_access` (`scope` TEXT NOT NULL, `allowed` INTEGER NOT NULL, `showReportButtons` INTEGER NOT NULL DEFAULT 1, PRIMARY KEY(`scope`))")
        // Same two-key, no-payload shape as flutter_picking_import. Recording the same (scope,
        // operation) twice conflicts on the key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `no_sales_flutter_receipts` (`scope` TEXT NOT NULL, `operation` TEXT NOT NULL, PRIMARY KEY(`scope`, `operation`))")
        // The key order is scope, store, day, productId, so the key's index narrows by scope and
        // then store. quantity is REAL NOT NULL, so a stored day always has a number and never
        // null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `no_sales_daily_sale` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `day` TEXT NOT NULL, `productId` TEXT NOT NULL, `quantity` REAL NOT NULL, PRIMARY KEY(`scope`, `store`, `day`, `productId`))")
        // A non-unique index in a different column order, so queries that fix scope and productId
        // can use an index prefix. The primary key could not do that, because store follows scope
        // in it. Dropping the table also drops this index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_no_sales_daily_sale_scope_productId_store_day` ON `no_sales_daily_sale` (`scope`, `productId`, `store`, `day`)")
        // synchronizedAt and hasSourceRows are required with no default, while fullHistory is NOT
        // NULL DEFAULT 0, so only fullHistory may be left out of an insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `no_sales_daily_snapshot` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `generation` TEXT, `synchronizedAt` INTEGER NOT NULL, `hasSourceRows` INTEGER NOT NULL, `fullHistory` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`scope`, `store`))")
        // Keyed by (scope, day, store). payload is required text, serverTime and usedAt are
        // required INTEGER times, and provisionalFrom is the one nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `culinary_overview` (`scope` TEXT NOT NULL, `day` TEXT NOT NULL, `store` TEXT NOT NULL, `serverTime` INTEGER NOT NULL, `payload` TEXT NOT NULL, `usedAt` INTEGER NOT NULL, `provisionalFrom` TEXT, PRIMARY KEY(`scope`, `day`, `store`))")
        // A five-part key, so there is at most one row per slot of a product in a store on a day
        // within a scope. Example: rows differing only in slot are separate, while repeating all
        // five values conflicts. state defaults to the text 'Local', photo to the empty string '',
        // and confirmedStock to 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `culinary_draft` (`scope` TEXT NOT NULL, `day` TEXT NOT NULL, `store` TEXT NOT NULL, `product` TEXT NOT NULL, `slot` TEXT NOT NULL, `version` INTEGER NOT NULL, `baseOperation` TEXT, `operation` TEXT NOT NULL, `capturedAt` INTEGER NOT NULL, `stock` TEXT, `reset` INTEGER NOT NULL, `state` TEXT NOT NULL DEFAULT 'Local', `photo` TEXT NOT NULL DEFAULT '', `confirmedStock` INTEGER NOT NULL DEFAULT 0, `localPhoto` TEXT, `summaryFloor` INTEGER, PRIMARY KEY(`scope`, `day`, `store`, `product`, `slot`))")
        // Column for column the same definition as culinary_draft, including key, defaults and
        // nullability. The two statements are independent, so an edit to one does not reach the
        // other.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `culinary_posting_check` (`scope` TEXT NOT NULL, `day` TEXT NOT NULL, `store` TEXT NOT NULL, `product` TEXT NOT NULL, `slot` TEXT NOT NULL, `version` INTEGER NOT NULL, `baseOperation` TEXT, `operation` TEXT NOT NULL, `capturedAt` INTEGER NOT NULL, `stock` TEXT, `reset` INTEGER NOT NULL, `state` TEXT NOT NULL DEFAULT 'Local', `photo` TEXT NOT NULL DEFAULT '', `confirmedStock` INTEGER NOT NULL DEFAULT 0, `localPhoto` TEXT, `summaryFloor` INTEGER, PRIMARY KEY(`scope`, `day`, `store`, `product`, `slot`))")
        // The same five-part key as culinary_draft, plus a required integer floor. Each key
        // therefore holds exactly one floor value, while culinary_draft's summaryFloor may be
        // null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `culinary_summary_receipt` (`scope` TEXT NOT NULL, `day` TEXT NOT NULL, `store` TEXT NOT NULL, `product` TEXT NOT NULL, `slot` TEXT NOT NULL, `floor` INTEGER NOT NULL, PRIMARY KEY(`scope`, `day`, `store`, `product`, `slot`))")
        // The key is (scope, entry), so day, store, product and slot are ordinary columns here.
        // Several interim rows may share them, unlike in culinary_draft. settled is required with
        // no default.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `culinary_interim_photo` (`entry` TEXT NOT NULL, `settled` INTEGER NOT NULL, `scope` TEXT NOT NULL, `day` TEXT NOT NULL, `store` TEXT NOT NULL, `product` TEXT NOT NULL, `slot` TEXT NOT NULL, `version` INTEGER NOT NULL, `baseOperation` TEXT, `operation` TEXT NOT NULL, `capturedAt` INTEGER NOT NULL, `stock` TEXT, `reset` INTEGER NOT NULL, `state` TEXT NOT NULL DEFAULT 'Local', `photo` TEXT NOT NULL DEFAULT '', `confirmedStock` INTEGER NOT NULL DEFAULT 0, `localPhoto` TEXT, `summaryFloor` INTEGER, PRIMARY KEY(`scope`, `entry`))")
        // Another presence table of (scope, operation) pairs, following the same rule as the other
        // two-column import tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `flutter_culinary_draft_import` (`scope` TEXT NOT NULL, `operation` TEXT NOT NULL, PRIMARY KEY(`scope`, `operation`))")
        // `before` is an SQL keyword, used for example in BEFORE triggers. The backticks are what
        // let it serve as the fifth key column. Removing them from this statement makes the CREATE
        // fail to parse.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `culinary_history` (`scope` TEXT NOT NULL, `day` TEXT NOT NULL, `store` TEXT NOT NULL, `product` TEXT NOT NULL, `before` TEXT NOT NULL, `payload` TEXT NOT NULL, `usedAt` INTEGER NOT NULL, PRIMARY KEY(`scope`, `day`, `store`, `product`, `before`))")
        // One payload per (scope, day), with usedAt as a required INTEGER time.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `culinary_preorders` (`scope` TEXT NOT NULL, `day` TEXT NOT NULL, `payload` TEXT NOT NULL, `usedAt` INTEGER NOT NULL, PRIMARY KEY(`scope`, `day`))")
        // Keyed by (scope, id). status defaults to 'Local'. failureMessage and flutterQueueOrder
        // are the only columns that accept NULL, so every other column must be supplied or
        // defaulted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `culinary_preorder_draft` (`scope` TEXT NOT NULL, `id` TEXT NOT NULL, `operation` TEXT NOT NULL, `version` INTEGER NOT NULL, `sourceDay` TEXT NOT NULL, `day` TEXT NOT NULL, `storeCode` TEXT NOT NULL, `store` TEXT NOT NULL, `productId` TEXT NOT NULL, `product` TEXT NOT NULL, `due` TEXT NOT NULL, `weight` TEXT NOT NULL, `note` TEXT NOT NULL, `creator` TEXT NOT NULL, `cancelled` INTEGER NOT NULL, `status` TEXT NOT NULL DEFAULT 'Local', `failureMessage` TEXT, `flutterQueueOrder` INTEGER, PRIMARY KEY(`scope`, `id`))")
        // The same (scope, day) key shape as culinary_preorders, but the time column is fetchedAt.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `kitchen_plan` (`scope` TEXT NOT NULL, `day` TEXT NOT NULL, `payload` TEXT NOT NULL, `fetchedAt` INTEGER NOT NULL, PRIMARY KEY(`scope`, `day`))")
        // One required allowed flag per scope, the same shape as warehouse_access.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `archive_access` (`scope` TEXT NOT NULL, `allowed` INTEGER NOT NULL, PRIMARY KEY(`scope`))")
        // kind is both a key column and defaulted to 'latest'. Inserts that omit kind all target
        // the 'latest' entry for their scope, store and front, so two of them collide on the key.
        // Any other kind value gives a separate entry.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `storefront_cache` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `front` TEXT NOT NULL, `kind` TEXT NOT NULL DEFAULT 'latest', `payload` TEXT NOT NULL, `readAt` INTEGER NOT NULL, PRIMARY KEY(`scope`, `store`, `front`, `kind`))")
        // syncedAt is the only nullable column, so null and a stored INTEGER time are the two
        // states a local version row can be in.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `storefront_local_versions` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `front` TEXT NOT NULL, `id` TEXT NOT NULL, `savedAt` INTEGER NOT NULL, `payload` TEXT NOT NULL, `syncedAt` INTEGER, PRIMARY KEY(`scope`, `store`, `front`, `id`))")
        // Keyed by (scope, store, article). status and cluster are both optional text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `storefront_assortment` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `article` TEXT NOT NULL, `status` TEXT, `cluster` TEXT, PRIMARY KEY(`scope`, `store`, `article`))")
        // capturedAt is TEXT here, while savedAt in storefront_local_versions is INTEGER, even
        // though both tables share the same four-part key shape. uploadedPath starts out null
        // whenever an insert leaves it out.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `storefront_pending_photos` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `front` TEXT NOT NULL, `id` TEXT NOT NULL, `frontName` TEXT NOT NULL, `capturedAt` TEXT NOT NULL, `uploadedPath` TEXT, PRIMARY KEY(`scope`, `store`, `front`, `id`))")
        // allowsOtherStores, priceVisible, receiptVisible and ssrVisible are required with no
        // default. statusVisible, synchronizedAt and dailySalesVisible are NOT NULL DEFAULT 0, so
        // inserts may omit those three and get 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `stock_actualization_access` (`scope` TEXT NOT NULL, `allowsOtherStores` INTEGER NOT NULL, `priceVisible` INTEGER NOT NULL, `receiptVisible` INTEGER NOT NULL, `ssrVisible` INTEGER NOT NULL, `statusVisible` INTEGER NOT NULL DEFAULT 0, `catalogFields` TEXT, `assignedOnly` TEXT, `generation` TEXT, `synchronizedAt` INTEGER NOT NULL DEFAULT 0, `dailySalesVisible` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`scope`))")
        // Keyed by (scope, store, productId). Every other column is nullable, so a row can hold as
        // little as its key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `stock_actualization_state` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `productId` TEXT NOT NULL, `report` TEXT, `stock` REAL, `price` REAL, `ssr` REAL, `stockDays` REAL, `receiptDate` TEXT, `status` TEXT, `markup` REAL, `minimum` REAL, `margin` TEXT, `clusterStatus` TEXT, `receiptQuantity` REAL, `receiptPrice` REAL, `supplier` TEXT, `requestDate` TEXT, `requestQuantity` REAL, `requestSupplier` TEXT, `absence` TEXT, `noteFields` TEXT, PRIMARY KEY(`scope`, `store`, `productId`))")
        // Lets a query that fixes scope and productId use an index prefix across all stores. The
        // primary key's index starts with (scope, store), so it cannot serve that lookup.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_stock_actualization_state_scope_productId` ON `stock_actualization_state` (`scope`, `productId`)")
        // canEdit is NOT NULL DEFAULT 0. acrossStores and indexed have no default, and
        // coveredStores and averagedPrice may be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `illiquids_access` (`scope` TEXT NOT NULL, `acrossStores` INTEGER NOT NULL, `indexed` INTEGER NOT NULL, `coveredStores` TEXT, `canEdit` INTEGER NOT NULL DEFAULT 0, `averagedPrice` INTEGER, PRIMARY KEY(`scope`))")
        // networkSsr is TEXT, while storeSsr in the same row is REAL, so the two values use
        // different affinities.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `illiquids_candidates` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `article` TEXT NOT NULL, `networkSsr` TEXT, `stock` REAL, `price` REAL, `storeSsr` REAL, `stockDays` REAL, `status` TEXT, PRIMARY KEY(`scope`, `store`, `article`))")
        // The same role as the stock actualization index: it serves a lookup of one article across
        // stores within a scope.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_illiquids_candidates_scope_article` ON `illiquids_candidates` (`scope`, `article`)")
        // Four-part key with day last, so one article in one store gets one row per day.
        // hasExclusion is required with no default, while quarantine is NOT NULL DEFAULT 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `illiquids_checks` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `article` TEXT NOT NULL, `day` TEXT NOT NULL, `productName` TEXT, `networkSsr` TEXT, `checkedAt` TEXT, `manager` TEXT, `photo` TEXT, `showcase` INTEGER, `priceTag` INTEGER, `availability` INTEGER, `tagType` TEXT, `tagQuantity` INTEGER, `hasExclusion` INTEGER NOT NULL, `excludedUntil` TEXT, `quarantine` INTEGER NOT NULL DEFAULT 0, `requestQuantity` INTEGER, `revision` TEXT, PRIMARY KEY(`scope`, `store`, `article`, `day`))")
        // The same four-part key as illiquids_checks. Here quarantine and attempted are required
        // with no default, and networkSsr is REAL rather than TEXT.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `illiquids_drafts` (`scope` TEXT NOT NULL, `store` TEXT NOT NULL, `article` TEXT NOT NULL, `day` TEXT NOT NULL, `revision` TEXT NOT NULL, `name` TEXT NOT NULL, `manager` TEXT NOT NULL, `checkedAt` TEXT NOT NULL, `networkSsr` REAL, `showcase` INTEGER NOT NULL, `priceTag` INTEGER NOT NULL, `availability` INTEGER, `requestQuantity` INTEGER, `quarantine` INTEGER NOT NULL, `excludedUntil` TEXT, `tagType` TEXT, `tagQuantity` INTEGER, `photoId` TEXT, `photoUrl` TEXT, `attempted` INTEGER NOT NULL, PRIMARY KEY(`scope`, `store`, `article`, `day`))")
        // Scope is the whole key, so each scope keeps a single payload text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `store_task_snapshots` (`scope` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`scope`))")
        // added, removed and photos are required text. Even a draft with nothing in it needs three
        // text values, such as empty strings.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `store_task_report_drafts` (`scope` TEXT NOT NULL, `taskId` TEXT NOT NULL, `store` TEXT NOT NULL, `added` TEXT NOT NULL, `removed` TEXT NOT NULL, `photos` TEXT NOT NULL, PRIMARY KEY(`scope`, `taskId`, `store`))")
        // photoList is NOT NULL DEFAULT '[]', the only default in this table, so an insert that
        // omits it stores the two-character text '[]'. attempts and failed are required integers
        // with no default.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_text_outbox` (`scope` TEXT NOT NULL, `id` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `content` TEXT NOT NULL, `replyId` TEXT, `quote` TEXT, `createdAt` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `failed` INTEGER NOT NULL, `photoList` TEXT NOT NULL DEFAULT '[]', `voiceId` TEXT, `voiceSeconds` REAL, PRIMARY KEY(`scope`, `id`))")
        // room_master_table is Room's own bookkeeping table and not one of the 42 entity tables.
        // That is why it appears in none of the drop, clear or tracker lists.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE with a fixed id keeps exactly one row, so rerunning createAllTables
        // overwrites the stored hash instead of adding a second row. The literal matches the first
        // string passed to RoomOpenDelegate, which Room compares with it on open.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '086bd1369235da5297eff910cdafd309')")
      }

      // Drops the 42 entity tables and leaves room_master_table in place. Room uses this for a
      // destructive reset, after which createAllTables rebuilds every table and rewrites the hash
      // row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        // IF EXISTS keeps each drop harmless when a table is already gone. Dropping a table also
        // drops its indexes in SQLite, so the three CREATE INDEX statements need no matching DROP
        // INDEX.
        connection.execSQL("DROP TABLE IF EXISTS `active_session`")
        connection.execSQL("DROP TABLE IF EXISTS `store_snapshot`")
        connection.execSQL("DROP TABLE IF EXISTS `product_snapshot`")
        connection.execSQL("DROP TABLE IF EXISTS `catalog_sync_state`")
        connection.execSQL("DROP TABLE IF EXISTS `warehouse_items`")
        connection.execSQL("DROP TABLE IF EXISTS `warehouse_stores`")
        connection.execSQL("DROP TABLE IF EXISTS `warehouse_access`")
        connection.execSQL("DROP TABLE IF EXISTS `warehouse_pending`")
        connection.execSQL("DROP TABLE IF EXISTS `flutter_picking_import`")
        connection.execSQL("DROP TABLE IF EXISTS `no_sales_snapshot`")
        connection.execSQL("DROP TABLE IF EXISTS `flutter_session_import`")
        connection.execSQL("DROP TABLE IF EXISTS `no_sales_product_index`")
        connection.execSQL("DROP TABLE IF EXISTS `no_sales_products`")
        connection.execSQL("DROP TABLE IF EXISTS `no_sales_drafts`")
        connection.execSQL("DROP TABLE IF EXISTS `no_sales_edit_access`")
        connection.execSQL("DROP TABLE IF EXISTS `no_sales_flutter_receipts`")
        connection.execSQL("DROP TABLE IF EXISTS `no_sales_daily_sale`")
        connection.execSQL("DROP TABLE IF EXISTS `no_sales_daily_snapshot`")
        connection.execSQL("DROP TABLE IF EXISTS `culinary_overview`")
        connection.execSQL("DROP TABLE IF EXISTS `culinary_draft`")
        connection.execSQL("DROP TABLE IF EXISTS `culinary_posting_check`")
        connection.execSQL("DROP TABLE IF EXISTS `culinary_summary_receipt`")
        connection.execSQL("DROP TABLE IF EXISTS `culinary_interim_photo`")
        connection.execSQL("DROP TABLE IF EXISTS `flutter_culinary_draft_import`")
        connection.execSQL("DROP TABLE IF EXISTS `culinary_history`")
        connection.execSQL("DROP TABLE IF EXISTS `culinary_preorders`")
        connection.execSQL("DROP TABLE IF EXISTS `culinary_preorder_draft`")
        connection.execSQL("DROP TABLE IF EXISTS `kitchen_plan`")
        connection.execSQL("DROP TABLE IF EXISTS `archive_access`")
        connection.execSQL("DROP TABLE IF EXISTS `storefront_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `storefront_local_versions`")
        connection.execSQL("DROP TABLE IF EXISTS `storefront_assortment`")
        connection.execSQL("DROP TABLE IF EXISTS `storefront_pending_photos`")
        connection.execSQL("DROP TABLE IF EXISTS `stock_actualization_access`")
        connection.execSQL("DROP TABLE IF EXISTS `stock_actualization_state`")
        connection.execSQL("DROP TABLE IF EXISTS `illiquids_access`")
        connection.execSQL("DROP TABLE IF EXISTS `illiquids_candidates`")
        connection.execSQL("DROP TABLE IF EXISTS `illiquids_checks`")
        connection.execSQL("DROP TABLE IF EXISTS `illiquids_drafts`")
        connection.execSQL("DROP TABLE IF EXISTS `store_task_snapshots`")
        connection.execSQL("DROP TABLE IF EXISTS `store_task_report_drafts`")
        // The last drop matches the last CREATE. A table added to createAllTables but not here
        // would survive a destructive reset with its old columns, and IF NOT EXISTS would then
        // leave it unchanged.
        connection.execSQL("DROP TABLE IF EXISTS `chat_text_outbox`")
      }

      // Runs whenever the file is opened through this delegate.
      public override fun onOpen(connection: SQLiteConnection) {
        // Prepares the connection for the tracker returned by createInvalidationTracker. Without
        // this call, writes on this connection would not be reported to observers of the affected
        // tables.
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        // Removes Room's FTS content-sync triggers so a migration can reshape tables without them
        // firing. The shadow-table map in createInvalidationTracker is empty, so this schema
        // declares no FTS tables of its own.
        dropFtsSyncTriggers(connection)
      }

      // Checks the 42 tables on disk, in the same order as createAllTables, against the shapes
      // expected here. It returns a failed result at the first table that differs, and later
      // tables are then not checked. Room calls this after migrations run, and a failed result
      // makes it stop with an error carrying the Expected/Found text instead of using a file whose
      // tables disagree with the entities.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Column map for active_session, keyed by column name. Map equality ignores insertion
        // order, so the LinkedHashMap matters only for the printed Expected text, which then lists
        // columns in declaration order.
        val _columnsActiveSession: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The arguments are name, declared type, NOT NULL flag, primary-key position, default SQL
        // text and origin. Position 1 marks slot as the first and only key column, and 0 on the
        // other columns means they are outside the key. Types are compared by SQLite affinity, so
        // INTEGER here must meet an INTEGER-affinity column on disk.
        _columnsActiveSession.put("slot", TableInfo.Column("slot", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActiveSession.put("endpoint", TableInfo.Column("endpoint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActiveSession.put("actorId", TableInfo.Column("actorId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActiveSession.put("username", TableInfo.Column("username", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActiveSession.put("fullName", TableInfo.Column("fullName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActiveSession.put("organization", TableInfo.Column("organization", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActiveSession.put("organizationName", TableInfo.Column("organizationName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull false matches the missing NOT NULL on storeCode in createAllTables. Changing
        // nullability on only one side makes this table fail the check.
        _columnsActiveSession.put("storeCode", TableInfo.Column("storeCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActiveSession.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The check requires only BLOB affinity and nullability for the sealed columns. It says
        // nothing about the bytes they hold.
        _columnsActiveSession.put("sealedCulinarySession", TableInfo.Column("sealedCulinarySession", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActiveSession.put("branding", TableInfo.Column("branding", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActiveSession.put("sealedChatSession", TableInfo.Column("sealedChatSession", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActiveSession.put("adminFlag", TableInfo.Column("adminFlag", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActiveSession.put("sealedPlatformSession", TableInfo.Column("sealedPlatformSession", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActiveSession.put("avatar", TableInfo.Column("avatar", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty, because no table in this schema declares a foreign key. A foreign key present on
        // disk would make the sets differ and fail the table.
        val _foreignKeysActiveSession: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Empty because only CREATE INDEX statements produce entries. active_session has none, and
        // its primary key's own index is not listed here.
        val _indicesActiveSession: MutableSet<TableInfo.Index> = mutableSetOf()
        // The expected description. Its text form becomes the Expected part of a failure message.
        val _infoActiveSession: TableInfo = TableInfo("active_session", _columnsActiveSession, _foreignKeysActiveSession, _indicesActiveSession)
        val _existingActiveSession: TableInfo = read(connection, "active_session")
        // TableInfo's equality compares table name, columns, foreign keys and indices. Where a
        // Column gives a default, the default found on disk must match it.
        if (!_infoActiveSession.equals(_existingActiveSession)) {
          // The message is built from trimMargin pieces, where each '|' marks where a line starts.
          // It reads 'active_session(<entity class>).', then ' Expected:' with the expected
          // TableInfo, a blank line, and ' Found:' with the table read from disk. Here the entity
          // is SessionRecord.
          return RoomOpenDelegate.ValidationResult(false, """
              |active_session(com.bravilia.aa.nativeapp.SessionRecord).
              | Expected:
              |""".trimMargin() + _infoActiveSession + """
              |
              | Found:
              |""".trimMargin() + _existingActiveSession)
        }
        // Positions 1 to 4 follow PRIMARY KEY(endpoint, organization, actorId, code). Because
        // positions are compared, a file whose key lists the same columns in another order fails
        // even with identical column types.
        val _columnsStoreSnapshot: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsStoreSnapshot.put("endpoint", TableInfo.Column("endpoint", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreSnapshot.put("organization", TableInfo.Column("organization", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreSnapshot.put("actorId", TableInfo.Column("actorId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreSnapshot.put("code", TableInfo.Column("code", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        // title is the only non-key column and is required, so no store row exists without a
        // title.
        _columnsStoreSnapshot.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStoreSnapshot: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStoreSnapshot: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStoreSnapshot: TableInfo = TableInfo("store_snapshot", _columnsStoreSnapshot, _foreignKeysStoreSnapshot, _indicesStoreSnapshot)
        val _existingStoreSnapshot: TableInfo = read(connection, "store_snapshot")
        if (!_infoStoreSnapshot.equals(_existingStoreSnapshot)) {
          // Names StoreSnapshot as the entity behind store_snapshot.
          return RoomOpenDelegate.ValidationResult(false, """
              |store_snapshot(com.bravilia.aa.nativeapp.StoreSnapshot).
              | Expected:
              |""".trimMargin() + _infoStoreSnapshot + """
              |
              | Found:
              |""".trimMargin() + _existingStoreSnapshot)
        }
        // Twenty-four columns, two of them in the key. basePrice, baseQuantity and baseMinimum are
        // held to REAL affinity, and version to INTEGER.
        val _columnsProductSnapshot: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // scope and id carry positions 1 and 2, mirroring PRIMARY KEY(scope, id). Every other
        // column in this map has position 0.
        _columnsProductSnapshot.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductSnapshot.put("id", TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductSnapshot.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductSnapshot.put("barcode", TableInfo.Column("barcode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductSnapshot.put("sku", TableInfo.Column("sku", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductSnapshot.put("category", TableInfo.Column("category", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductSnapshot.put("subgroup1", TableInfo.Column("subgroup1", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductSnapshot.put("subgroup2", TableInfo.Column("subgroup2", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductSnapshot.put("unit", TableInfo.Column("unit", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductSnapshot.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductSnapshot.put("version", TableInfo.Column("version", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // active is required with no default, so every insert must supply it, and the check
        // expects no default on disk either.
        _columnsProductSnapshot.put("active", TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductSnapshot.put("sortName", TableInfo.Column("sortName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductSnapshot.put("searchText", TableInfo.Column("searchText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // sortName, searchText and exactBarcodes are NOT NULL without a default. SQLite's ALTER
        // TABLE ADD COLUMN cannot add columns like these to an existing table, so a migration that
        // changes them has to rebuild the table.
        _columnsProductSnapshot.put("exactBarcodes", TableInfo.Column("exactBarcodes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductSnapshot.put("basePrice", TableInfo.Column("basePrice", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductSnapshot.put("manager", TableInfo.Column("manager", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductSnapshot.put("baseQuantity", TableInfo.Column("baseQuantity", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductSnapshot.put("description", TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductSnapshot.put("cluster", TableInfo.Column("cluster", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductSnapshot.put("baseMinimum", TableInfo.Column("baseMinimum", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductSnapshot.put("createdAt", TableInfo.Column("createdAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductSnapshot.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProductSnapshot.put("lastModifiedBy", TableInfo.Column("lastModifiedBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProductSnapshot: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProductSnapshot: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProductSnapshot: TableInfo = TableInfo("product_snapshot", _columnsProductSnapshot, _foreignKeysProductSnapshot, _indicesProductSnapshot)
        val _existingProductSnapshot: TableInfo = read(connection, "product_snapshot")
        if (!_infoProductSnapshot.equals(_existingProductSnapshot)) {
          // Failure text names CatalogProduct as the entity behind product_snapshot, so the table
          // and class names differ.
          return RoomOpenDelegate.ValidationResult(false, """
              |product_snapshot(com.bravilia.aa.nativeapp.CatalogProduct).
              | Expected:
              |""".trimMargin() + _infoProductSnapshot + """
              |
              | Found:
              |""".trimMargin() + _existingProductSnapshot)
        }
        // One key column, scope. synchronizedAt is the only other column the check requires to be
        // NOT NULL.
        val _columnsCatalogSyncState: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCatalogSyncState.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSyncState.put("generation", TableInfo.Column("generation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSyncState.put("synchronizedAt", TableInfo.Column("synchronizedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // priceIncluded, quantityIncluded and minimumIncluded are nullable INTEGERs, so each can
        // be stored as null, 0 or another integer. A reader that treats null as 0 is making that
        // choice itself.
        _columnsCatalogSyncState.put("priceIncluded", TableInfo.Column("priceIncluded", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSyncState.put("quantityIncluded", TableInfo.Column("quantityIncluded", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSyncState.put("minimumIncluded", TableInfo.Column("minimumIncluded", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCatalogSyncState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCatalogSyncState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCatalogSyncState: TableInfo = TableInfo("catalog_sync_state", _columnsCatalogSyncState, _foreignKeysCatalogSyncState, _indicesCatalogSyncState)
        val _existingCatalogSyncState: TableInfo = read(connection, "catalog_sync_state")
        if (!_infoCatalogSyncState.equals(_existingCatalogSyncState)) {
          // Entity CatalogStamp backs catalog_sync_state.
          return RoomOpenDelegate.ValidationResult(false, """
              |catalog_sync_state(com.bravilia.aa.nativeapp.CatalogStamp).
              | Expected:
              |""".trimMargin() + _infoCatalogSyncState + """
              |
              | Found:
              |""".trimMargin() + _existingCatalogSyncState)
        }
        // Thirteen columns keyed by (scope, id). A mismatch in any of them, including the nullable
        // manager and pickedBy, fails the whole table.
        val _columnsWarehouseItems: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsWarehouseItems.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWarehouseItems.put("id", TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWarehouseItems.put("store", TableInfo.Column("store", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWarehouseItems.put("article", TableInfo.Column("article", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWarehouseItems.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWarehouseItems.put("barcode", TableInfo.Column("barcode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWarehouseItems.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // quantity and version are required INTEGERs. collected is the only nullable integer in
        // this table.
        _columnsWarehouseItems.put("quantity", TableInfo.Column("quantity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWarehouseItems.put("checkedAt", TableInfo.Column("checkedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWarehouseItems.put("manager", TableInfo.Column("manager", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWarehouseItems.put("pickedBy", TableInfo.Column("pickedBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWarehouseItems.put("collected", TableInfo.Column("collected", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWarehouseItems.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWarehouseItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWarehouseItems: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWarehouseItems: TableInfo = TableInfo("warehouse_items", _columnsWarehouseItems, _foreignKeysWarehouseItems, _indicesWarehouseItems)
        val _existingWarehouseItems: TableInfo = read(connection, "warehouse_items")
        if (!_infoWarehouseItems.equals(_existingWarehouseItems)) {
          // Entity PickingItem backs warehouse_items, so the picking code and the warehouse table
          // names refer to the same rows.
          return RoomOpenDelegate.ValidationResult(false, """
              |warehouse_items(com.bravilia.aa.nativeapp.PickingItem).
              | Expected:
              |""".trimMargin() + _infoWarehouseItems + """
              |
              | Found:
              |""".trimMargin() + _existingWarehouseItems)
        }
        // (scope, code) key plus a required title. It has the same tail as store_snapshot, but
        // scoped by one column instead of endpoint, organization and actorId.
        val _columnsWarehouseStores: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsWarehouseStores.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWarehouseStores.put("code", TableInfo.Column("code", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWarehouseStores.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWarehouseStores: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWarehouseStores: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWarehouseStores: TableInfo = TableInfo("warehouse_stores", _columnsWarehouseStores, _foreignKeysWarehouseStores, _indicesWarehouseStores)
        val _existingWarehouseStores: TableInfo = read(connection, "warehouse_stores")
        if (!_infoWarehouseStores.equals(_existingWarehouseStores)) {
          // Entity PickingStore backs warehouse_stores.
          return RoomOpenDelegate.ValidationResult(false, """
              |warehouse_stores(com.bravilia.aa.nativeapp.PickingStore).
              | Expected:
              |""".trimMargin() + _infoWarehouseStores + """
              |
              | Found:
              |""".trimMargin() + _existingWarehouseStores)
        }
        // One canCollect value per scope, required and with no default. The check would fail if
        // the file gave the column a default.
        val _columnsWarehouseAccess: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsWarehouseAccess.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWarehouseAccess.put("canCollect", TableInfo.Column("canCollect", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWarehouseAccess: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWarehouseAccess: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWarehouseAccess: TableInfo = TableInfo("warehouse_access", _columnsWarehouseAccess, _foreignKeysWarehouseAccess, _indicesWarehouseAccess)
        val _existingWarehouseAccess: TableInfo = read(connection, "warehouse_access")
        if (!_infoWarehouseAccess.equals(_existingWarehouseAccess)) {
          // Entity PickingAccess backs warehouse_access.
          return RoomOpenDelegate.ValidationResult(false, """
              |warehouse_access(com.bravilia.aa.nativeapp.PickingAccess).
              | Expected:
              |""".trimMargin() + _infoWarehouseAccess + """
              |
              | Found:
              |""".trimMargin() + _existingWarehouseAccess)
        }
        // Keyed by (scope, requestId). Five columns are required (the key pair, desired,
        // baseVersion and conflict) and three are nullable.
        val _columnsWarehousePending: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsWarehousePending.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWarehousePending.put("requestId", TableInfo.Column("requestId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWarehousePending.put("desired", TableInfo.Column("desired", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWarehousePending.put("baseVersion", TableInfo.Column("baseVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // attempt is nullable TEXT, while submitted and submittedVersion are nullable INTEGERs. A
        // row with all three null satisfies both the table constraints and this check.
        _columnsWarehousePending.put("attempt", TableInfo.Column("attempt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWarehousePending.put("submitted", TableInfo.Column("submitted", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWarehousePending.put("submittedVersion", TableInfo.Column("submittedVersion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWarehousePending.put("conflict", TableInfo.Column("conflict", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWarehousePending: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWarehousePending: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWarehousePending: TableInfo = TableInfo("warehouse_pending", _columnsWarehousePending, _foreignKeysWarehousePending, _indicesWarehousePending)
        val _existingWarehousePending: TableInfo = read(connection, "warehouse_pending")
        if (!_infoWarehousePending.equals(_existingWarehousePending)) {
          // Entity PickingPending backs warehouse_pending.
          return RoomOpenDelegate.ValidationResult(false, """
              |warehouse_pending(com.bravilia.aa.nativeapp.PickingPending).
              | Expected:
              |""".trimMargin() + _infoWarehousePending + """
              |
              | Found:
              |""".trimMargin() + _existingWarehousePending)
        }
        // Both columns hold key positions 1 and 2 and nothing else is stored, so the expected
        // table can only record whether a pair is present.
        val _columnsFlutterPickingImport: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsFlutterPickingImport.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlutterPickingImport.put("operation", TableInfo.Column("operation", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFlutterPickingImport: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFlutterPickingImport: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFlutterPickingImport: TableInfo = TableInfo("flutter_picking_import", _columnsFlutterPickingImport, _foreignKeysFlutterPickingImport, _indicesFlutterPickingImport)
        val _existingFlutterPickingImport: TableInfo = read(connection, "flutter_picking_import")
        if (!_infoFlutterPickingImport.equals(_existingFlutterPickingImport)) {
          // Entity FlutterPickingImport backs flutter_picking_import.
          return RoomOpenDelegate.ValidationResult(false, """
              |flutter_picking_import(com.bravilia.aa.nativeapp.FlutterPickingImport).
              | Expected:
              |""".trimMargin() + _infoFlutterPickingImport + """
              |
              | Found:
              |""".trimMargin() + _existingFlutterPickingImport)
        }
        // Twenty-six columns keyed by (scope, id). id is put fourth yet holds key position 2,
        // because positions, not put order, define the key.
        val _columnsNoSalesSnapshot: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsNoSalesSnapshot.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // The default text "0" is compared with the DEFAULT 0 read from the file. Writing it here
        // as "'0'" or "false" would describe a different default and fail the check for files
        // built by createAllTables.
        _columnsNoSalesSnapshot.put("recentlyConfirmed", TableInfo.Column("recentlyConfirmed", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesSnapshot.put("resetPreviousCheckedAt", TableInfo.Column("resetPreviousCheckedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesSnapshot.put("id", TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesSnapshot.put("productId", TableInfo.Column("productId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesSnapshot.put("barcode", TableInfo.Column("barcode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesSnapshot.put("productName", TableInfo.Column("productName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesSnapshot.put("storeCode", TableInfo.Column("storeCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesSnapshot.put("showcase", TableInfo.Column("showcase", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesSnapshot.put("priceTag", TableInfo.Column("priceTag", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesSnapshot.put("availability", TableInfo.Column("availability", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // requestQuantity is INTEGER, while requestQuantityDecimal further down is TEXT. Both are
        // nullable, so a row may carry either one, both or neither.
        _columnsNoSalesSnapshot.put("requestQuantity", TableInfo.Column("requestQuantity", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesSnapshot.put("createdAt", TableInfo.Column("createdAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesSnapshot.put("checkedAt", TableInfo.Column("checkedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesSnapshot.put("userId", TableInfo.Column("userId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesSnapshot.put("userName", TableInfo.Column("userName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesSnapshot.put("photoUrl", TableInfo.Column("photoUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // synced is required with no default, unlike recentlyConfirmed, so every insert must give
        // it.
        _columnsNoSalesSnapshot.put("synced", TableInfo.Column("synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesSnapshot.put("requestStatus", TableInfo.Column("requestStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesSnapshot.put("priceTagType", TableInfo.Column("priceTagType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // priceTagQuantity is held to TEXT affinity here, whereas the tagQuantity columns of the
        // illiquids tables are INTEGER.
        _columnsNoSalesSnapshot.put("priceTagQuantity", TableInfo.Column("priceTagQuantity", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesSnapshot.put("pickingCollected", TableInfo.Column("pickingCollected", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesSnapshot.put("showcaseMissing", TableInfo.Column("showcaseMissing", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesSnapshot.put("priceTagMissing", TableInfo.Column("priceTagMissing", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesSnapshot.put("excludeUntil", TableInfo.Column("excludeUntil", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesSnapshot.put("requestQuantityDecimal", TableInfo.Column("requestQuantityDecimal", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNoSalesSnapshot: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNoSalesSnapshot: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNoSalesSnapshot: TableInfo = TableInfo("no_sales_snapshot", _columnsNoSalesSnapshot, _foreignKeysNoSalesSnapshot, _indicesNoSalesSnapshot)
        val _existingNoSalesSnapshot: TableInfo = read(connection, "no_sales_snapshot")
        if (!_infoNoSalesSnapshot.equals(_existingNoSalesSnapshot)) {
          // Entity NoSalesEntry backs no_sales_snapshot.
          return RoomOpenDelegate.ValidationResult(false, """
              |no_sales_snapshot(com.bravilia.aa.nativeapp.NoSalesEntry).
              | Expected:
              |""".trimMargin() + _infoNoSalesSnapshot + """
              |
              | Found:
              |""".trimMargin() + _existingNoSalesSnapshot)
        }
        // A one-column table whose integer slot is the whole key.
        val _columnsFlutterSessionImport: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsFlutterSessionImport.put("slot", TableInfo.Column("slot", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFlutterSessionImport: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFlutterSessionImport: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFlutterSessionImport: TableInfo = TableInfo("flutter_session_import", _columnsFlutterSessionImport, _foreignKeysFlutterSessionImport, _indicesFlutterSessionImport)
        val _existingFlutterSessionImport: TableInfo = read(connection, "flutter_session_import")
        if (!_infoFlutterSessionImport.equals(_existingFlutterSessionImport)) {
          // Entity FlutterSessionImport backs flutter_session_import.
          return RoomOpenDelegate.ValidationResult(false, """
              |flutter_session_import(com.bravilia.aa.nativeapp.FlutterSessionImport).
              | Expected:
              |""".trimMargin() + _infoFlutterSessionImport + """
              |
              | Found:
              |""".trimMargin() + _existingFlutterSessionImport)
        }
        // (scope, store) key with a nullable generation text. A row with generation null still
        // marks the pair.
        val _columnsNoSalesProductIndex: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsNoSalesProductIndex.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesProductIndex.put("store", TableInfo.Column("store", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesProductIndex.put("generation", TableInfo.Column("generation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNoSalesProductIndex: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNoSalesProductIndex: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNoSalesProductIndex: TableInfo = TableInfo("no_sales_product_index", _columnsNoSalesProductIndex, _foreignKeysNoSalesProductIndex, _indicesNoSalesProductIndex)
        val _existingNoSalesProductIndex: TableInfo = read(connection, "no_sales_product_index")
        if (!_infoNoSalesProductIndex.equals(_existingNoSalesProductIndex)) {
          // Entity NoSalesProductIndex backs no_sales_product_index.
          return RoomOpenDelegate.ValidationResult(false, """
              |no_sales_product_index(com.bravilia.aa.nativeapp.NoSalesProductIndex).
              | Expected:
              |""".trimMargin() + _infoNoSalesProductIndex + """
              |
              | Found:
              |""".trimMargin() + _existingNoSalesProductIndex)
        }
        // Three-part key (scope, store, productId). The six measures are nullable: stock,
        // salePrice, ssr and receiptQuantity are REAL, and status and receiptDate are TEXT.
        val _columnsNoSalesProducts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsNoSalesProducts.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesProducts.put("store", TableInfo.Column("store", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesProducts.put("productId", TableInfo.Column("productId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesProducts.put("stock", TableInfo.Column("stock", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesProducts.put("salePrice", TableInfo.Column("salePrice", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesProducts.put("ssr", TableInfo.Column("ssr", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesProducts.put("status", TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesProducts.put("receiptDate", TableInfo.Column("receiptDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesProducts.put("receiptQuantity", TableInfo.Column("receiptQuantity", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNoSalesProducts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNoSalesProducts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNoSalesProducts: TableInfo = TableInfo("no_sales_products", _columnsNoSalesProducts, _foreignKeysNoSalesProducts, _indicesNoSalesProducts)
        val _existingNoSalesProducts: TableInfo = read(connection, "no_sales_products")
        if (!_infoNoSalesProducts.equals(_existingNoSalesProducts)) {
          // Entity NoSalesProduct backs no_sales_products.
          return RoomOpenDelegate.ValidationResult(false, """
              |no_sales_products(com.bravilia.aa.nativeapp.NoSalesProduct).
              | Expected:
              |""".trimMargin() + _infoNoSalesProducts + """
              |
              | Found:
              |""".trimMargin() + _existingNoSalesProducts)
        }
        // Twenty-one columns keyed by (scope, recordId). store and product have position 0, which
        // is what lets several drafts share a store and product.
        val _columnsNoSalesDrafts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsNoSalesDrafts.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDrafts.put("recordId", TableInfo.Column("recordId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDrafts.put("store", TableInfo.Column("store", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDrafts.put("product", TableInfo.Column("product", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDrafts.put("operation", TableInfo.Column("operation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDrafts.put("baseline", TableInfo.Column("baseline", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // showcase and priceTag are NOT NULL here, while the same names in no_sales_snapshot are
        // nullable. Each table is checked separately, so each keeps its own rule.
        _columnsNoSalesDrafts.put("showcase", TableInfo.Column("showcase", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDrafts.put("priceTag", TableInfo.Column("priceTag", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDrafts.put("availability", TableInfo.Column("availability", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDrafts.put("quantity", TableInfo.Column("quantity", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDrafts.put("checkedAt", TableInfo.Column("checkedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // state is required TEXT with no default, unlike the culinary tables, whose state defaults
        // to 'Local'.
        _columnsNoSalesDrafts.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDrafts.put("flutterImport", TableInfo.Column("flutterImport", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDrafts.put("resetFromVersion", TableInfo.Column("resetFromVersion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDrafts.put("submittedVersion", TableInfo.Column("submittedVersion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDrafts.put("localPhoto", TableInfo.Column("localPhoto", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDrafts.put("uploadedPhoto", TableInfo.Column("uploadedPhoto", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDrafts.put("exclusionEdit", TableInfo.Column("exclusionEdit", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDrafts.put("printFormat", TableInfo.Column("printFormat", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDrafts.put("printQuantity", TableInfo.Column("printQuantity", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // removePhoto is the only column in this table with a default. "0" matches DEFAULT 0, so
        // rows written without it read back as 0.
        _columnsNoSalesDrafts.put("removePhoto", TableInfo.Column("removePhoto", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNoSalesDrafts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNoSalesDrafts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNoSalesDrafts: TableInfo = TableInfo("no_sales_drafts", _columnsNoSalesDrafts, _foreignKeysNoSalesDrafts, _indicesNoSalesDrafts)
        val _existingNoSalesDrafts: TableInfo = read(connection, "no_sales_drafts")
        if (!_infoNoSalesDrafts.equals(_existingNoSalesDrafts)) {
          // Entity NoSalesDraft backs no_sales_drafts.
          return RoomOpenDelegate.ValidationResult(false, """
              |no_sales_drafts(com.bravilia.aa.nativeapp.NoSalesDraft).
              | Expected:
              |""".trimMargin() + _infoNoSalesDrafts + """
              |
              | Found:
              |""".trimMargin() + _existingNoSalesDrafts)
        }
        // One row per scope with two required integers. allowed has no default, while
        // showReportButtons does.
        val _columnsNoSalesEditAccess: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsNoSalesEditAccess.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesEditAccess.put("allowed", TableInfo.Column("allowed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Default "1" must match the DEFAULT 1 in createAllTables. An insert that omits
        // showReportButtons stores 1, not 0.
        _columnsNoSalesEditAccess.put("showReportButtons", TableInfo.Column("showReportButtons", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNoSalesEditAccess: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNoSalesEditAccess: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNoSalesEditAccess: TableInfo = TableInfo("no_sales_edit_access", _columnsNoSalesEditAccess, _foreignKeysNoSalesEditAccess, _indicesNoSalesEditAccess)
        val _existingNoSalesEditAccess: TableInfo = read(connection, "no_sales_edit_access")
        if (!_infoNoSalesEditAccess.equals(_existingNoSalesEditAccess)) {
          // Entity NoSalesEditAccess backs no_sales_edit_access.
          return RoomOpenDelegate.ValidationResult(false, """
              |no_sales_edit_access(com.bravilia.aa.nativeapp.NoSalesEditAccess).
              | Expected:
              |""".trimMargin() + _infoNoSalesEditAccess + """
              |
              | Found:
              |""".trimMargin() + _existingNoSalesEditAccess)
        }
        // Same two-key, no-payload shape as flutter_picking_import. A row only records that a
        // (scope, operation) pair has been stored.
        val _columnsNoSalesFlutterReceipts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsNoSalesFlutterReceipts.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesFlutterReceipts.put("operation", TableInfo.Column("operation", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNoSalesFlutterReceipts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNoSalesFlutterReceipts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNoSalesFlutterReceipts: TableInfo = TableInfo("no_sales_flutter_receipts", _columnsNoSalesFlutterReceipts, _foreignKeysNoSalesFlutterReceipts, _indicesNoSalesFlutterReceipts)
        val _existingNoSalesFlutterReceipts: TableInfo = read(connection, "no_sales_flutter_receipts")
        if (!_infoNoSalesFlutterReceipts.equals(_existingNoSalesFlutterReceipts)) {
          // Entity NoSalesFlutterReceipt backs no_sales_flutter_receipts.
          return RoomOpenDelegate.ValidationResult(false, """
              |no_sales_flutter_receipts(com.bravilia.aa.nativeapp.NoSalesFlutterReceipt).
              | Expected:
              |""".trimMargin() + _infoNoSalesFlutterReceipts + """
              |
              | Found:
              |""".trimMargin() + _existingNoSalesFlutterReceipts)
        }
        // Four-part key in the order scope, store, day, productId, plus a required REAL quantity.
        // Key positions 1 to 4 follow that order exactly.
        val _columnsNoSalesDailySale: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsNoSalesDailySale.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDailySale.put("store", TableInfo.Column("store", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDailySale.put("day", TableInfo.Column("day", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDailySale.put("productId", TableInfo.Column("productId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        // quantity is REAL NOT NULL, so a day with no sales is either a missing row or an explicit
        // 0.0, never null.
        _columnsNoSalesDailySale.put("quantity", TableInfo.Column("quantity", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNoSalesDailySale: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNoSalesDailySale: MutableSet<TableInfo.Index> = mutableSetOf()
        // Expected index: non-unique (false), on scope, productId, store and day, all ascending.
        // Its column list and directions must equal those of the CREATE INDEX statement. Changing
        // either the statement or this list alone makes them disagree and the table fails
        // validation.
        _indicesNoSalesDailySale.add(TableInfo.Index("index_no_sales_daily_sale_scope_productId_store_day", false, listOf("scope", "productId", "store", "day"), listOf("ASC", "ASC", "ASC", "ASC")))
        val _infoNoSalesDailySale: TableInfo = TableInfo("no_sales_daily_sale", _columnsNoSalesDailySale, _foreignKeysNoSalesDailySale, _indicesNoSalesDailySale)
        val _existingNoSalesDailySale: TableInfo = read(connection, "no_sales_daily_sale")
        if (!_infoNoSalesDailySale.equals(_existingNoSalesDailySale)) {
          // Entity NoSalesDailySale backs no_sales_daily_sale.
          return RoomOpenDelegate.ValidationResult(false, """
              |no_sales_daily_sale(com.bravilia.aa.nativeapp.NoSalesDailySale).
              | Expected:
              |""".trimMargin() + _infoNoSalesDailySale + """
              |
              | Found:
              |""".trimMargin() + _existingNoSalesDailySale)
        }
        // (scope, store) key. synchronizedAt and hasSourceRows are required with no default, and
        // fullHistory is required with default 0.
        val _columnsNoSalesDailySnapshot: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsNoSalesDailySnapshot.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDailySnapshot.put("store", TableInfo.Column("store", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDailySnapshot.put("generation", TableInfo.Column("generation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDailySnapshot.put("synchronizedAt", TableInfo.Column("synchronizedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoSalesDailySnapshot.put("hasSourceRows", TableInfo.Column("hasSourceRows", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The "0" default lets an insert omit fullHistory, and such rows read back as 0.
        _columnsNoSalesDailySnapshot.put("fullHistory", TableInfo.Column("fullHistory", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNoSalesDailySnapshot: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNoSalesDailySnapshot: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNoSalesDailySnapshot: TableInfo = TableInfo("no_sales_daily_snapshot", _columnsNoSalesDailySnapshot, _foreignKeysNoSalesDailySnapshot, _indicesNoSalesDailySnapshot)
        val _existingNoSalesDailySnapshot: TableInfo = read(connection, "no_sales_daily_snapshot")
        if (!_infoNoSalesDailySnapshot.equals(_existingNoSalesDailySnapshot)) {
          // Entity NoSalesDailySnapshot backs no_sales_daily_snapshot.
          return RoomOpenDelegate.ValidationResult(false, """
              |no_sales_daily_snapshot(com.bravilia.aa.nativeapp.NoSalesDailySnapshot).
              | Expected:
              |""".trimMargin() + _infoNoSalesDailySnapshot + """
              |
              | Found:
              |""".trimMargin() + _existingNoSalesDailySnapshot)
        }
        // Three-part key (scope, day, store) with a required payload text and two required INTEGER
        // times. provisionalFrom is the only nullable column.
        val _columnsCulinaryOverview: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCulinaryOverview.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryOverview.put("day", TableInfo.Column("day", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryOverview.put("store", TableInfo.Column("store", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryOverview.put("serverTime", TableInfo.Column("serverTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryOverview.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryOverview.put("usedAt", TableInfo.Column("usedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryOverview.put("provisionalFrom", TableInfo.Column("provisionalFrom", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCulinaryOverview: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCulinaryOverview: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCulinaryOverview: TableInfo = TableInfo("culinary_overview", _columnsCulinaryOverview, _foreignKeysCulinaryOverview, _indicesCulinaryOverview)
        val _existingCulinaryOverview: TableInfo = read(connection, "culinary_overview")
        if (!_infoCulinaryOverview.equals(_existingCulinaryOverview)) {
          // Entity CulinaryCachedOverview backs culinary_overview.
          return RoomOpenDelegate.ValidationResult(false, """
              |culinary_overview(com.bravilia.aa.nativeapp.CulinaryCachedOverview).
              | Expected:
              |""".trimMargin() + _infoCulinaryOverview + """
              |
              | Found:
              |""".trimMargin() + _existingCulinaryOverview)
        }
        // Five-part key with positions 1 to 5 on scope, day, store, product and slot. Every later
        // column has position 0.
        val _columnsCulinaryDraft: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCulinaryDraft.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryDraft.put("day", TableInfo.Column("day", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryDraft.put("store", TableInfo.Column("store", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryDraft.put("product", TableInfo.Column("product", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryDraft.put("slot", TableInfo.Column("slot", "TEXT", true, 5, null, TableInfo.CREATED_FROM_ENTITY))
        // version and capturedAt are required INTEGERs. stock, further down, is nullable TEXT, so
        // a stock value is held as text rather than a number.
        _columnsCulinaryDraft.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryDraft.put("baseOperation", TableInfo.Column("baseOperation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryDraft.put("operation", TableInfo.Column("operation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryDraft.put("capturedAt", TableInfo.Column("capturedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryDraft.put("stock", TableInfo.Column("stock", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryDraft.put("reset", TableInfo.Column("reset", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Defaults are written with their SQL quoting: "'Local'" and "''" include the quotes found
        // in DEFAULT 'Local' and DEFAULT ''. Dropping the quotes here would compare against a
        // different default text and fail.
        _columnsCulinaryDraft.put("state", TableInfo.Column("state", "TEXT", true, 0, "'Local'", TableInfo.CREATED_FROM_ENTITY))
        // photo is NOT NULL with an empty-string default, so an absent photo is stored as ''
        // rather than null. localPhoto, further down, is nullable instead.
        _columnsCulinaryDraft.put("photo", TableInfo.Column("photo", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryDraft.put("confirmedStock", TableInfo.Column("confirmedStock", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryDraft.put("localPhoto", TableInfo.Column("localPhoto", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // summaryFloor is a nullable INTEGER. culinary_summary_receipt keeps a required floor
        // under the same five-part key.
        _columnsCulinaryDraft.put("summaryFloor", TableInfo.Column("summaryFloor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCulinaryDraft: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCulinaryDraft: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCulinaryDraft: TableInfo = TableInfo("culinary_draft", _columnsCulinaryDraft, _foreignKeysCulinaryDraft, _indicesCulinaryDraft)
        val _existingCulinaryDraft: TableInfo = read(connection, "culinary_draft")
        if (!_infoCulinaryDraft.equals(_existingCulinaryDraft)) {
          // Entity CulinaryDraft backs culinary_draft.
          return RoomOpenDelegate.ValidationResult(false, """
              |culinary_draft(com.bravilia.aa.nativeapp.CulinaryDraft).
              | Expected:
              |""".trimMargin() + _infoCulinaryDraft + """
              |
              | Found:
              |""".trimMargin() + _existingCulinaryDraft)
        }
        // Identical, column for column, to the culinary_draft block, including keys, defaults and
        // nullability. The two blocks and their CREATE statements must be edited together to stay
        // alike.
        val _columnsCulinaryPostingCheck: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCulinaryPostingCheck.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPostingCheck.put("day", TableInfo.Column("day", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPostingCheck.put("store", TableInfo.Column("store", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPostingCheck.put("product", TableInfo.Column("product", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPostingCheck.put("slot", TableInfo.Column("slot", "TEXT", true, 5, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPostingCheck.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPostingCheck.put("baseOperation", TableInfo.Column("baseOperation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPostingCheck.put("operation", TableInfo.Column("operation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPostingCheck.put("capturedAt", TableInfo.Column("capturedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPostingCheck.put("stock", TableInfo.Column("stock", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPostingCheck.put("reset", TableInfo.Column("reset", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPostingCheck.put("state", TableInfo.Column("state", "TEXT", true, 0, "'Local'", TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPostingCheck.put("photo", TableInfo.Column("photo", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPostingCheck.put("confirmedStock", TableInfo.Column("confirmedStock", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPostingCheck.put("localPhoto", TableInfo.Column("localPhoto", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPostingCheck.put("summaryFloor", TableInfo.Column("summaryFloor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCulinaryPostingCheck: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCulinaryPostingCheck: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCulinaryPostingCheck: TableInfo = TableInfo("culinary_posting_check", _columnsCulinaryPostingCheck, _foreignKeysCulinaryPostingCheck, _indicesCulinaryPostingCheck)
        val _existingCulinaryPostingCheck: TableInfo = read(connection, "culinary_posting_check")
        if (!_infoCulinaryPostingCheck.equals(_existingCulinaryPostingCheck)) {
          // Entity CulinaryPostingCheck backs culinary_posting_check.
          return RoomOpenDelegate.ValidationResult(false, """
              |culinary_posting_check(com.bravilia.aa.nativeapp.CulinaryPostingCheck).
              | Expected:
              |""".trimMargin() + _infoCulinaryPostingCheck + """
              |
              | Found:
              |""".trimMargin() + _existingCulinaryPostingCheck)
        }
        // The same five-part key as culinary_draft, with one required INTEGER, floor, so each key
        // holds exactly one floor value.
        val _columnsCulinarySummaryReceipt: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCulinarySummaryReceipt.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinarySummaryReceipt.put("day", TableInfo.Column("day", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinarySummaryReceipt.put("store", TableInfo.Column("store", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinarySummaryReceipt.put("product", TableInfo.Column("product", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinarySummaryReceipt.put("slot", TableInfo.Column("slot", "TEXT", true, 5, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinarySummaryReceipt.put("floor", TableInfo.Column("floor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCulinarySummaryReceipt: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCulinarySummaryReceipt: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCulinarySummaryReceipt: TableInfo = TableInfo("culinary_summary_receipt", _columnsCulinarySummaryReceipt, _foreignKeysCulinarySummaryReceipt, _indicesCulinarySummaryReceipt)
        val _existingCulinarySummaryReceipt: TableInfo = read(connection, "culinary_summary_receipt")
        if (!_infoCulinarySummaryReceipt.equals(_existingCulinarySummaryReceipt)) {
          // Entity CulinarySummaryReceipt backs culinary_summary_receipt.
          return RoomOpenDelegate.ValidationResult(false, """
              |culinary_summary_receipt(com.bravilia.aa.nativeapp.CulinarySummaryReceipt).
              | Expected:
              |""".trimMargin() + _infoCulinarySummaryReceipt + """
              |
              | Found:
              |""".trimMargin() + _existingCulinarySummaryReceipt)
        }
        // The key is (scope, entry), but entry is put first with position 2, while scope is put
        // third with position 1. Positions, not put order, define the key.
        val _columnsCulinaryInterimPhoto: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCulinaryInterimPhoto.put("entry", TableInfo.Column("entry", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        // settled is a required INTEGER with no default, so every insert must set it.
        _columnsCulinaryInterimPhoto.put("settled", TableInfo.Column("settled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryInterimPhoto.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // From scope onward, the sixteen columns repeat culinary_draft's names, types, nullability
        // and defaults. Only their key positions differ: day, store, product and slot have
        // position 0 here.
        _columnsCulinaryInterimPhoto.put("day", TableInfo.Column("day", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryInterimPhoto.put("store", TableInfo.Column("store", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryInterimPhoto.put("product", TableInfo.Column("product", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryInterimPhoto.put("slot", TableInfo.Column("slot", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryInterimPhoto.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryInterimPhoto.put("baseOperation", TableInfo.Column("baseOperation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryInterimPhoto.put("operation", TableInfo.Column("operation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryInterimPhoto.put("capturedAt", TableInfo.Column("capturedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryInterimPhoto.put("stock", TableInfo.Column("stock", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryInterimPhoto.put("reset", TableInfo.Column("reset", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryInterimPhoto.put("state", TableInfo.Column("state", "TEXT", true, 0, "'Local'", TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryInterimPhoto.put("photo", TableInfo.Column("photo", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryInterimPhoto.put("confirmedStock", TableInfo.Column("confirmedStock", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryInterimPhoto.put("localPhoto", TableInfo.Column("localPhoto", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryInterimPhoto.put("summaryFloor", TableInfo.Column("summaryFloor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCulinaryInterimPhoto: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCulinaryInterimPhoto: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCulinaryInterimPhoto: TableInfo = TableInfo("culinary_interim_photo", _columnsCulinaryInterimPhoto, _foreignKeysCulinaryInterimPhoto, _indicesCulinaryInterimPhoto)
        val _existingCulinaryInterimPhoto: TableInfo = read(connection, "culinary_interim_photo")
        if (!_infoCulinaryInterimPhoto.equals(_existingCulinaryInterimPhoto)) {
          // Entity CulinaryInterimPhoto backs culinary_interim_photo.
          return RoomOpenDelegate.ValidationResult(false, """
              |culinary_interim_photo(com.bravilia.aa.nativeapp.CulinaryInterimPhoto).
              | Expected:
              |""".trimMargin() + _infoCulinaryInterimPhoto + """
              |
              | Found:
              |""".trimMargin() + _existingCulinaryInterimPhoto)
        }
        // The third table with the two-key, no-payload shape. Its entity,
        // FlutterCulinaryDraftImportRecord, carries a Record suffix that the other import entities
        // lack.
        val _columnsFlutterCulinaryDraftImport: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsFlutterCulinaryDraftImport.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFlutterCulinaryDraftImport.put("operation", TableInfo.Column("operation", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFlutterCulinaryDraftImport: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFlutterCulinaryDraftImport: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFlutterCulinaryDraftImport: TableInfo = TableInfo("flutter_culinary_draft_import", _columnsFlutterCulinaryDraftImport, _foreignKeysFlutterCulinaryDraftImport, _indicesFlutterCulinaryDraftImport)
        val _existingFlutterCulinaryDraftImport: TableInfo = read(connection, "flutter_culinary_draft_import")
        if (!_infoFlutterCulinaryDraftImport.equals(_existingFlutterCulinaryDraftImport)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |flutter_culinary_draft_import(com.bravilia.aa.nativeapp.FlutterCulinaryDraftImportRecord).
              | Expected:
              |""".trimMargin() + _infoFlutterCulinaryDraftImport + """
              |
              | Found:
              |""".trimMargin() + _existingFlutterCulinaryDraftImport)
        }
        val _columnsCulinaryHistory: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCulinaryHistory.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryHistory.put("day", TableInfo.Column("day", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryHistory.put("store", TableInfo.Column("store", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryHistory.put("product", TableInfo.Column("product", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryHistory.put("before", TableInfo.Column("before", "TEXT", true, 5, null, TableInfo.CREATED_FROM_ENTITY))
        // payload is required TEXT and usedAt a required INTEGER, the same column pair as in
        // culinary_preorders.
        _columnsCulinaryHistory.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryHistory.put("usedAt", TableInfo.Column("usedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCulinaryHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCulinaryHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCulinaryHistory: TableInfo = TableInfo("culinary_history", _columnsCulinaryHistory, _foreignKeysCulinaryHistory, _indicesCulinaryHistory)
        val _existingCulinaryHistory: TableInfo = read(connection, "culinary_history")
        if (!_infoCulinaryHistory.equals(_existingCulinaryHistory)) {
          // Entity CulinaryCachedHistory backs culinary_history.
          return RoomOpenDelegate.ValidationResult(false, """
              |culinary_history(com.bravilia.aa.nativeapp.CulinaryCachedHistory).
              | Expected:
              |""".trimMargin() + _infoCulinaryHistory + """
              |
              | Found:
              |""".trimMargin() + _existingCulinaryHistory)
        }
        // (scope, day) key with payload and usedAt, so there is one stored payload per day within
        // a scope.
        val _columnsCulinaryPreorders: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCulinaryPreorders.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPreorders.put("day", TableInfo.Column("day", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPreorders.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPreorders.put("usedAt", TableInfo.Column("usedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCulinaryPreorders: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCulinaryPreorders: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCulinaryPreorders: TableInfo = TableInfo("culinary_preorders", _columnsCulinaryPreorders, _foreignKeysCulinaryPreorders, _indicesCulinaryPreorders)
        val _existingCulinaryPreorders: TableInfo = read(connection, "culinary_preorders")
        if (!_infoCulinaryPreorders.equals(_existingCulinaryPreorders)) {
          // Entity CulinaryCachedPreorders backs culinary_preorders.
          return RoomOpenDelegate.ValidationResult(false, """
              |culinary_preorders(com.bravilia.aa.nativeapp.CulinaryCachedPreorders).
              | Expected:
              |""".trimMargin() + _infoCulinaryPreorders + """
              |
              | Found:
              |""".trimMargin() + _existingCulinaryPreorders)
        }
        // Eighteen columns keyed by (scope, id). storeCode and store are both required TEXT, as
        // are productId and product, so each draft carries two texts for the store and two for the
        // product.
        val _columnsCulinaryPreorderDraft: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCulinaryPreorderDraft.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPreorderDraft.put("id", TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPreorderDraft.put("operation", TableInfo.Column("operation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPreorderDraft.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPreorderDraft.put("sourceDay", TableInfo.Column("sourceDay", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPreorderDraft.put("day", TableInfo.Column("day", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPreorderDraft.put("storeCode", TableInfo.Column("storeCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPreorderDraft.put("store", TableInfo.Column("store", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPreorderDraft.put("productId", TableInfo.Column("productId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPreorderDraft.put("product", TableInfo.Column("product", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPreorderDraft.put("due", TableInfo.Column("due", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // weight is required TEXT, as are due and note, so the check expects TEXT affinity for
        // them and no numeric type.
        _columnsCulinaryPreorderDraft.put("weight", TableInfo.Column("weight", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPreorderDraft.put("note", TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPreorderDraft.put("creator", TableInfo.Column("creator", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPreorderDraft.put("cancelled", TableInfo.Column("cancelled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // status uses the same "'Local'" default as the state column of the culinary draft tables,
        // quoted to match DEFAULT 'Local'.
        _columnsCulinaryPreorderDraft.put("status", TableInfo.Column("status", "TEXT", true, 0, "'Local'", TableInfo.CREATED_FROM_ENTITY))
        // failureMessage and flutterQueueOrder are the only nullable columns in this table.
        _columnsCulinaryPreorderDraft.put("failureMessage", TableInfo.Column("failureMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCulinaryPreorderDraft.put("flutterQueueOrder", TableInfo.Column("flutterQueueOrder", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCulinaryPreorderDraft: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCulinaryPreorderDraft: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCulinaryPreorderDraft: TableInfo = TableInfo("culinary_preorder_draft", _columnsCulinaryPreorderDraft, _foreignKeysCulinaryPreorderDraft, _indicesCulinaryPreorderDraft)
        val _existingCulinaryPreorderDraft: TableInfo = read(connection, "culinary_preorder_draft")
        if (!_infoCulinaryPreorderDraft.equals(_existingCulinaryPreorderDraft)) {
          // Entity CulinaryPreorderDraft backs culinary_preorder_draft.
          return RoomOpenDelegate.ValidationResult(false, """
              |culinary_preorder_draft(com.bravilia.aa.nativeapp.CulinaryPreorderDraft).
              | Expected:
              |""".trimMargin() + _infoCulinaryPreorderDraft + """
              |
              | Found:
              |""".trimMargin() + _existingCulinaryPreorderDraft)
        }
        // The same (scope, day) key as culinary_preorders, but the time column is fetchedAt
        // instead of usedAt.
        val _columnsKitchenPlan: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsKitchenPlan.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKitchenPlan.put("day", TableInfo.Column("day", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKitchenPlan.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKitchenPlan.put("fetchedAt", TableInfo.Column("fetchedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysKitchenPlan: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKitchenPlan: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoKitchenPlan: TableInfo = TableInfo("kitchen_plan", _columnsKitchenPlan, _foreignKeysKitchenPlan, _indicesKitchenPlan)
        val _existingKitchenPlan: TableInfo = read(connection, "kitchen_plan")
        if (!_infoKitchenPlan.equals(_existingKitchenPlan)) {
          // Entity CachedKitchenPlan backs kitchen_plan.
          return RoomOpenDelegate.ValidationResult(false, """
              |kitchen_plan(com.bravilia.aa.nativeapp.CachedKitchenPlan).
              | Expected:
              |""".trimMargin() + _infoKitchenPlan + """
              |
              | Found:
              |""".trimMargin() + _existingKitchenPlan)
        }
        // Same shape as warehouse_access: one required integer, allowed, per scope.
        val _columnsArchiveAccess: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsArchiveAccess.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArchiveAccess.put("allowed", TableInfo.Column("allowed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysArchiveAccess: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesArchiveAccess: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoArchiveAccess: TableInfo = TableInfo("archive_access", _columnsArchiveAccess, _foreignKeysArchiveAccess, _indicesArchiveAccess)
        val _existingArchiveAccess: TableInfo = read(connection, "archive_access")
        if (!_infoArchiveAccess.equals(_existingArchiveAccess)) {
          // Entity ArchiveAccess backs archive_access.
          return RoomOpenDelegate.ValidationResult(false, """
              |archive_access(com.bravilia.aa.nativeapp.ArchiveAccess).
              | Expected:
              |""".trimMargin() + _infoArchiveAccess + """
              |
              | Found:
              |""".trimMargin() + _existingArchiveAccess)
        }
        // Four-part key (scope, store, front, kind). kind is the only key column anywhere in the
        // schema that also carries a default.
        val _columnsStorefrontCache: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsStorefrontCache.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStorefrontCache.put("store", TableInfo.Column("store", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStorefrontCache.put("front", TableInfo.Column("front", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected default is "'latest'", quoted as in the SQL. Because kind is key position
        // 4, inserts that omit it all resolve to the 'latest' entry for their scope, store and
        // front.
        _columnsStorefrontCache.put("kind", TableInfo.Column("kind", "TEXT", true, 4, "'latest'", TableInfo.CREATED_FROM_ENTITY))
        _columnsStorefrontCache.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStorefrontCache.put("readAt", TableInfo.Column("readAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStorefrontCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStorefrontCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStorefrontCache: TableInfo = TableInfo("storefront_cache", _columnsStorefrontCache, _foreignKeysStorefrontCache, _indicesStorefrontCache)
        val _existingStorefrontCache: TableInfo = read(connection, "storefront_cache")
        // Entity CachedStorefront backs storefront_cache.
        if (!_infoStorefrontCache.equals(_existingStorefrontCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |storefront_cache(com.bravilia.aa.nativeapp.CachedStorefront).
              | Expected:
              |""".trimMargin() + _infoStorefrontCache + """
              |
              | Found:
              |""".trimMargin() + _existingStorefrontCache)
        }
        // (scope, store, front, id) key. savedAt and payload are required, and syncedAt is the
        // only nullable column.
        val _columnsStorefrontLocalVersions: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsStorefrontLocalVersions.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStorefrontLocalVersions.put("store", TableInfo.Column("store", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStorefrontLocalVersions.put("front", TableInfo.Column("front", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStorefrontLocalVersions.put("id", TableInfo.Column("id", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStorefrontLocalVersions.put("savedAt", TableInfo.Column("savedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStorefrontLocalVersions.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStorefrontLocalVersions.put("syncedAt", TableInfo.Column("syncedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStorefrontLocalVersions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStorefrontLocalVersions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStorefrontLocalVersions: TableInfo = TableInfo("storefront_local_versions", _columnsStorefrontLocalVersions, _foreignKeysStorefrontLocalVersions, _indicesStorefrontLocalVersions)
        val _existingStorefrontLocalVersions: TableInfo = read(connection, "storefront_local_versions")
        if (!_infoStorefrontLocalVersions.equals(_existingStorefrontLocalVersions)) {
          // Entity StorefrontLocalVersion backs storefront_local_versions.
          return RoomOpenDelegate.ValidationResult(false, """
              |storefront_local_versions(com.bravilia.aa.nativeapp.StorefrontLocalVersion).
              | Expected:
              |""".trimMargin() + _infoStorefrontLocalVersions + """
              |
              | Found:
              |""".trimMargin() + _existingStorefrontLocalVersions)
        }
        // (scope, store, article) key, with status and cluster as nullable text.
        val _columnsStorefrontAssortment: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsStorefrontAssortment.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStorefrontAssortment.put("store", TableInfo.Column("store", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStorefrontAssortment.put("article", TableInfo.Column("article", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStorefrontAssortment.put("status", TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStorefrontAssortment.put("cluster", TableInfo.Column("cluster", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStorefrontAssortment: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStorefrontAssortment: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStorefrontAssortment: TableInfo = TableInfo("storefront_assortment", _columnsStorefrontAssortment, _foreignKeysStorefrontAssortment, _indicesStorefrontAssortment)
        val _existingStorefrontAssortment: TableInfo = read(connection, "storefront_assortment")
        if (!_infoStorefrontAssortment.equals(_existingStorefrontAssortment)) {
          // Entity StorefrontAssortmentState backs storefront_assortment.
          return RoomOpenDelegate.ValidationResult(false, """
              |storefront_assortment(com.bravilia.aa.nativeapp.StorefrontAssortmentState).
              | Expected:
              |""".trimMargin() + _infoStorefrontAssortment + """
              |
              | Found:
              |""".trimMargin() + _existingStorefrontAssortment)
        }
        // Same four-part key shape as storefront_local_versions. capturedAt is TEXT here, where
        // savedAt there is INTEGER.
        val _columnsStorefrontPendingPhotos: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsStorefrontPendingPhotos.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStorefrontPendingPhotos.put("store", TableInfo.Column("store", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStorefrontPendingPhotos.put("front", TableInfo.Column("front", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStorefrontPendingPhotos.put("id", TableInfo.Column("id", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStorefrontPendingPhotos.put("frontName", TableInfo.Column("frontName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStorefrontPendingPhotos.put("capturedAt", TableInfo.Column("capturedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // uploadedPath is the only nullable column in this table.
        _columnsStorefrontPendingPhotos.put("uploadedPath", TableInfo.Column("uploadedPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStorefrontPendingPhotos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStorefrontPendingPhotos: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStorefrontPendingPhotos: TableInfo = TableInfo("storefront_pending_photos", _columnsStorefrontPendingPhotos, _foreignKeysStorefrontPendingPhotos, _indicesStorefrontPendingPhotos)
        val _existingStorefrontPendingPhotos: TableInfo = read(connection, "storefront_pending_photos")
        if (!_infoStorefrontPendingPhotos.equals(_existingStorefrontPendingPhotos)) {
          // Entity StorefrontPendingPhoto backs storefront_pending_photos.
          return RoomOpenDelegate.ValidationResult(false, """
              |storefront_pending_photos(com.bravilia.aa.nativeapp.StorefrontPendingPhoto).
              | Expected:
              |""".trimMargin() + _infoStorefrontPendingPhotos + """
              |
              | Found:
              |""".trimMargin() + _existingStorefrontPendingPhotos)
        }
        // Eleven columns, one row per scope. allowsOtherStores, priceVisible, receiptVisible and
        // ssrVisible are required without defaults.
        val _columnsStockActualizationAccess: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsStockActualizationAccess.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationAccess.put("allowsOtherStores", TableInfo.Column("allowsOtherStores", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationAccess.put("priceVisible", TableInfo.Column("priceVisible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationAccess.put("receiptVisible", TableInfo.Column("receiptVisible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationAccess.put("ssrVisible", TableInfo.Column("ssrVisible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // statusVisible defaults to 0, so an access row inserted without it reads back 0.
        _columnsStockActualizationAccess.put("statusVisible", TableInfo.Column("statusVisible", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        // catalogFields and assignedOnly are both nullable TEXT, and the check holds them to TEXT
        // affinity.
        _columnsStockActualizationAccess.put("catalogFields", TableInfo.Column("catalogFields", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationAccess.put("assignedOnly", TableInfo.Column("assignedOnly", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationAccess.put("generation", TableInfo.Column("generation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // synchronizedAt defaults to 0 here, while the synchronizedAt columns of
        // catalog_sync_state and no_sales_daily_snapshot have no default.
        _columnsStockActualizationAccess.put("synchronizedAt", TableInfo.Column("synchronizedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationAccess.put("dailySalesVisible", TableInfo.Column("dailySalesVisible", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStockActualizationAccess: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStockActualizationAccess: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStockActualizationAccess: TableInfo = TableInfo("stock_actualization_access", _columnsStockActualizationAccess, _foreignKeysStockActualizationAccess, _indicesStockActualizationAccess)
        val _existingStockActualizationAccess: TableInfo = read(connection, "stock_actualization_access")
        if (!_infoStockActualizationAccess.equals(_existingStockActualizationAccess)) {
          // Entity StockActualizationAccess backs stock_actualization_access.
          return RoomOpenDelegate.ValidationResult(false, """
              |stock_actualization_access(com.bravilia.aa.nativeapp.StockActualizationAccess).
              | Expected:
              |""".trimMargin() + _infoStockActualizationAccess + """
              |
              | Found:
              |""".trimMargin() + _existingStockActualizationAccess)
        }
        // Twenty-two columns keyed by (scope, store, productId). Every non-key column is nullable.
        val _columnsStockActualizationState: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsStockActualizationState.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationState.put("store", TableInfo.Column("store", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationState.put("productId", TableInfo.Column("productId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationState.put("report", TableInfo.Column("report", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationState.put("stock", TableInfo.Column("stock", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationState.put("price", TableInfo.Column("price", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationState.put("ssr", TableInfo.Column("ssr", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationState.put("stockDays", TableInfo.Column("stockDays", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationState.put("receiptDate", TableInfo.Column("receiptDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationState.put("status", TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationState.put("markup", TableInfo.Column("markup", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationState.put("minimum", TableInfo.Column("minimum", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // margin is TEXT, while markup beside it is REAL. The check enforces each affinity
        // separately.
        _columnsStockActualizationState.put("margin", TableInfo.Column("margin", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationState.put("clusterStatus", TableInfo.Column("clusterStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationState.put("receiptQuantity", TableInfo.Column("receiptQuantity", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationState.put("receiptPrice", TableInfo.Column("receiptPrice", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationState.put("supplier", TableInfo.Column("supplier", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationState.put("requestDate", TableInfo.Column("requestDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationState.put("requestQuantity", TableInfo.Column("requestQuantity", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationState.put("requestSupplier", TableInfo.Column("requestSupplier", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationState.put("absence", TableInfo.Column("absence", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockActualizationState.put("noteFields", TableInfo.Column("noteFields", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStockActualizationState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStockActualizationState: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index on (scope, productId), ascending and non-unique. The key begins with (scope,
        // store), so this index is what serves a lookup of one product across every store of a
        // scope.
        _indicesStockActualizationState.add(TableInfo.Index("index_stock_actualization_state_scope_productId", false, listOf("scope", "productId"), listOf("ASC", "ASC")))
        val _infoStockActualizationState: TableInfo = TableInfo("stock_actualization_state", _columnsStockActualizationState, _foreignKeysStockActualizationState, _indicesStockActualizationState)
        val _existingStockActualizationState: TableInfo = read(connection, "stock_actualization_state")
        if (!_infoStockActualizationState.equals(_existingStockActualizationState)) {
          // Entity StockActualizationState backs stock_actualization_state.
          return RoomOpenDelegate.ValidationResult(false, """
              |stock_actualization_state(com.bravilia.aa.nativeapp.StockActualizationState).
              | Expected:
              |""".trimMargin() + _infoStockActualizationState + """
              |
              | Found:
              |""".trimMargin() + _existingStockActualizationState)
        }
        // One row per scope. acrossStores and indexed are required with no default, canEdit is
        // required with default 0, and coveredStores and averagedPrice are nullable.
        val _columnsIlliquidsAccess: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsIlliquidsAccess.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsAccess.put("acrossStores", TableInfo.Column("acrossStores", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsAccess.put("indexed", TableInfo.Column("indexed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsAccess.put("coveredStores", TableInfo.Column("coveredStores", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsAccess.put("canEdit", TableInfo.Column("canEdit", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        // averagedPrice is a nullable INTEGER, so both null and any integer are storable.
        _columnsIlliquidsAccess.put("averagedPrice", TableInfo.Column("averagedPrice", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysIlliquidsAccess: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesIlliquidsAccess: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoIlliquidsAccess: TableInfo = TableInfo("illiquids_access", _columnsIlliquidsAccess, _foreignKeysIlliquidsAccess, _indicesIlliquidsAccess)
        val _existingIlliquidsAccess: TableInfo = read(connection, "illiquids_access")
        if (!_infoIlliquidsAccess.equals(_existingIlliquidsAccess)) {
          // Entity IlliquidsAccess backs illiquids_access.
          return RoomOpenDelegate.ValidationResult(false, """
              |illiquids_access(com.bravilia.aa.nativeapp.IlliquidsAccess).
              | Expected:
              |""".trimMargin() + _infoIlliquidsAccess + """
              |
              | Found:
              |""".trimMargin() + _existingIlliquidsAccess)
        }
        // (scope, store, article) key. networkSsr is TEXT, while storeSsr is REAL in the same row.
        val _columnsIlliquidsCandidates: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsIlliquidsCandidates.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsCandidates.put("store", TableInfo.Column("store", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsCandidates.put("article", TableInfo.Column("article", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsCandidates.put("networkSsr", TableInfo.Column("networkSsr", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsCandidates.put("stock", TableInfo.Column("stock", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsCandidates.put("price", TableInfo.Column("price", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsCandidates.put("storeSsr", TableInfo.Column("storeSsr", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsCandidates.put("stockDays", TableInfo.Column("stockDays", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsCandidates.put("status", TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysIlliquidsCandidates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesIlliquidsCandidates: MutableSet<TableInfo.Index> = mutableSetOf()
        // Follows the same pattern as stock_actualization_state: the key starts with (scope,
        // store), and this index on (scope, article) covers lookups of one article across stores.
        _indicesIlliquidsCandidates.add(TableInfo.Index("index_illiquids_candidates_scope_article", false, listOf("scope", "article"), listOf("ASC", "ASC")))
        val _infoIlliquidsCandidates: TableInfo = TableInfo("illiquids_candidates", _columnsIlliquidsCandidates, _foreignKeysIlliquidsCandidates, _indicesIlliquidsCandidates)
        val _existingIlliquidsCandidates: TableInfo = read(connection, "illiquids_candidates")
        if (!_infoIlliquidsCandidates.equals(_existingIlliquidsCandidates)) {
          // Entity IlliquidsCandidate backs illiquids_candidates.
          return RoomOpenDelegate.ValidationResult(false, """
              |illiquids_candidates(com.bravilia.aa.nativeapp.IlliquidsCandidate).
              | Expected:
              |""".trimMargin() + _infoIlliquidsCandidates + """
              |
              | Found:
              |""".trimMargin() + _existingIlliquidsCandidates)
        }
        // Four-part key (scope, store, article, day). Example: one article checked at one store on
        // two days gives two rows, while two checks on the same day share one key.
        val _columnsIlliquidsChecks: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsIlliquidsChecks.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsChecks.put("store", TableInfo.Column("store", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsChecks.put("article", TableInfo.Column("article", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsChecks.put("day", TableInfo.Column("day", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsChecks.put("productName", TableInfo.Column("productName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsChecks.put("networkSsr", TableInfo.Column("networkSsr", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsChecks.put("checkedAt", TableInfo.Column("checkedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsChecks.put("manager", TableInfo.Column("manager", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsChecks.put("photo", TableInfo.Column("photo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsChecks.put("showcase", TableInfo.Column("showcase", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsChecks.put("priceTag", TableInfo.Column("priceTag", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsChecks.put("availability", TableInfo.Column("availability", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsChecks.put("tagType", TableInfo.Column("tagType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsChecks.put("tagQuantity", TableInfo.Column("tagQuantity", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // hasExclusion is required with no default, so an insert missing it fails the NOT NULL
        // constraint.
        _columnsIlliquidsChecks.put("hasExclusion", TableInfo.Column("hasExclusion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsChecks.put("excludedUntil", TableInfo.Column("excludedUntil", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Here quarantine defaults to 0, while in illiquids_drafts it is required with no default.
        // The two tables are validated independently.
        _columnsIlliquidsChecks.put("quarantine", TableInfo.Column("quarantine", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsChecks.put("requestQuantity", TableInfo.Column("requestQuantity", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // revision is nullable here but required in illiquids_drafts.
        _columnsIlliquidsChecks.put("revision", TableInfo.Column("revision", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysIlliquidsChecks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesIlliquidsChecks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoIlliquidsChecks: TableInfo = TableInfo("illiquids_checks", _columnsIlliquidsChecks, _foreignKeysIlliquidsChecks, _indicesIlliquidsChecks)
        val _existingIlliquidsChecks: TableInfo = read(connection, "illiquids_checks")
        if (!_infoIlliquidsChecks.equals(_existingIlliquidsChecks)) {
          // Entity IlliquidsCheck backs illiquids_checks.
          return RoomOpenDelegate.ValidationResult(false, """
              |illiquids_checks(com.bravilia.aa.nativeapp.IlliquidsCheck).
              | Expected:
              |""".trimMargin() + _infoIlliquidsChecks + """
              |
              | Found:
              |""".trimMargin() + _existingIlliquidsChecks)
        }
        // Twenty columns with the same four-part key as illiquids_checks, so a draft and a check
        // for one article, store and day carry equal key values. networkSsr is REAL here, but TEXT
        // in the check and candidate tables.
        val _columnsIlliquidsDrafts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsIlliquidsDrafts.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsDrafts.put("store", TableInfo.Column("store", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsDrafts.put("article", TableInfo.Column("article", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsDrafts.put("day", TableInfo.Column("day", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsDrafts.put("revision", TableInfo.Column("revision", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsDrafts.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsDrafts.put("manager", TableInfo.Column("manager", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsDrafts.put("checkedAt", TableInfo.Column("checkedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsDrafts.put("networkSsr", TableInfo.Column("networkSsr", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsDrafts.put("showcase", TableInfo.Column("showcase", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsDrafts.put("priceTag", TableInfo.Column("priceTag", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsDrafts.put("availability", TableInfo.Column("availability", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsDrafts.put("requestQuantity", TableInfo.Column("requestQuantity", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // quarantine has no default here, so the check expects none on disk, unlike
        // illiquids_checks.
        _columnsIlliquidsDrafts.put("quarantine", TableInfo.Column("quarantine", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsDrafts.put("excludedUntil", TableInfo.Column("excludedUntil", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsDrafts.put("tagType", TableInfo.Column("tagType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsDrafts.put("tagQuantity", TableInfo.Column("tagQuantity", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsDrafts.put("photoId", TableInfo.Column("photoId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIlliquidsDrafts.put("photoUrl", TableInfo.Column("photoUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // attempted is required with no default, like quarantine, so inserts must supply both.
        _columnsIlliquidsDrafts.put("attempted", TableInfo.Column("attempted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysIlliquidsDrafts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesIlliquidsDrafts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoIlliquidsDrafts: TableInfo = TableInfo("illiquids_drafts", _columnsIlliquidsDrafts, _foreignKeysIlliquidsDrafts, _indicesIlliquidsDrafts)
        val _existingIlliquidsDrafts: TableInfo = read(connection, "illiquids_drafts")
        if (!_infoIlliquidsDrafts.equals(_existingIlliquidsDrafts)) {
          // Entity IlliquidsDraft backs illiquids_drafts.
          return RoomOpenDelegate.ValidationResult(false, """
              |illiquids_drafts(com.bravilia.aa.nativeapp.IlliquidsDraft).
              | Expected:
              |""".trimMargin() + _infoIlliquidsDrafts + """
              |
              | Found:
              |""".trimMargin() + _existingIlliquidsDrafts)
        }
        // Scope is the whole key and payload the only other column. Storing a second payload for
        // the same scope collides with the first.
        val _columnsStoreTaskSnapshots: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsStoreTaskSnapshots.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreTaskSnapshots.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStoreTaskSnapshots: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStoreTaskSnapshots: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStoreTaskSnapshots: TableInfo = TableInfo("store_task_snapshots", _columnsStoreTaskSnapshots, _foreignKeysStoreTaskSnapshots, _indicesStoreTaskSnapshots)
        val _existingStoreTaskSnapshots: TableInfo = read(connection, "store_task_snapshots")
        if (!_infoStoreTaskSnapshots.equals(_existingStoreTaskSnapshots)) {
          // Entity StoreTaskSnapshot backs store_task_snapshots.
          return RoomOpenDelegate.ValidationResult(false, """
              |store_task_snapshots(com.bravilia.aa.nativeapp.StoreTaskSnapshot).
              | Expected:
              |""".trimMargin() + _infoStoreTaskSnapshots + """
              |
              | Found:
              |""".trimMargin() + _existingStoreTaskSnapshots)
        }
        // (scope, taskId, store) key. added, removed and photos are required TEXT with no
        // defaults.
        val _columnsStoreTaskReportDrafts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsStoreTaskReportDrafts.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreTaskReportDrafts.put("taskId", TableInfo.Column("taskId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreTaskReportDrafts.put("store", TableInfo.Column("store", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreTaskReportDrafts.put("added", TableInfo.Column("added", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreTaskReportDrafts.put("removed", TableInfo.Column("removed", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreTaskReportDrafts.put("photos", TableInfo.Column("photos", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStoreTaskReportDrafts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStoreTaskReportDrafts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStoreTaskReportDrafts: TableInfo = TableInfo("store_task_report_drafts", _columnsStoreTaskReportDrafts, _foreignKeysStoreTaskReportDrafts, _indicesStoreTaskReportDrafts)
        val _existingStoreTaskReportDrafts: TableInfo = read(connection, "store_task_report_drafts")
        if (!_infoStoreTaskReportDrafts.equals(_existingStoreTaskReportDrafts)) {
          // Entity StoreTaskReportDraft backs store_task_report_drafts.
          return RoomOpenDelegate.ValidationResult(false, """
              |store_task_report_drafts(com.bravilia.aa.nativeapp.StoreTaskReportDraft).
              | Expected:
              |""".trimMargin() + _infoStoreTaskReportDrafts + """
              |
              | Found:
              |""".trimMargin() + _existingStoreTaskReportDrafts)
        }
        // (scope, id) key. conversationId and content are required text, and createdAt, attempts
        // and failed are required integers.
        val _columnsChatTextOutbox: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsChatTextOutbox.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatTextOutbox.put("id", TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatTextOutbox.put("conversationId", TableInfo.Column("conversationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatTextOutbox.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatTextOutbox.put("replyId", TableInfo.Column("replyId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatTextOutbox.put("quote", TableInfo.Column("quote", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatTextOutbox.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatTextOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatTextOutbox.put("failed", TableInfo.Column("failed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected default is "'[]'" with the SQL quotes, matching DEFAULT '[]'. It is the
        // only default in this table.
        _columnsChatTextOutbox.put("photoList", TableInfo.Column("photoList", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsChatTextOutbox.put("voiceId", TableInfo.Column("voiceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // voiceSeconds is REAL, so fractional seconds are stored as such. voiceId and voiceSeconds
        // are each nullable on their own.
        _columnsChatTextOutbox.put("voiceSeconds", TableInfo.Column("voiceSeconds", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatTextOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatTextOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatTextOutbox: TableInfo = TableInfo("chat_text_outbox", _columnsChatTextOutbox, _foreignKeysChatTextOutbox, _indicesChatTextOutbox)
        val _existingChatTextOutbox: TableInfo = read(connection, "chat_text_outbox")
        if (!_infoChatTextOutbox.equals(_existingChatTextOutbox)) {
          // Entity PendingChatText backs chat_text_outbox, and this message is what links the two
          // names.
          return RoomOpenDelegate.ValidationResult(false, """
              |chat_text_outbox(com.bravilia.aa.nativeapp.PendingChatText).
              | Expected:
              |""".trimMargin() + _infoChatTextOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingChatTextOutbox)
        }
        // Reached only when all 42 comparisons match. The null message means there is nothing to
        // report.
        return RoomOpenDelegate.ValidationResult(true, null)
      }

      // Left empty: creation does nothing beyond what createAllTables and its hash row already
      // did.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Also empty, so no extra step runs after migrations.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }
    }
    // A new delegate is returned on every call. It keeps the version and the two hash strings, and
    // it reaches this database only through internalInitInvalidationTracker.
    return _openDelegate
  }

  /**
   * Builds the tracker that maps table writes to observers. An observer can only name a table that
   * appears in this list, so every table a DAO query observes must be listed.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Empty shadow-table map: there are no FTS tables, so no content table stands behind another
    // name.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Empty view map: the schema declares no views, so no view name has to be expanded into its
    // underlying tables.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Lists the same 42 names in the same order as createAllTables. The order has no effect on
    // matching, but keeping it aligned makes a missing name easy to spot against the drop and
    // clear lists.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "active_session", "store_snapshot", "product_snapshot", "catalog_sync_state", "warehouse_items", "warehouse_stores", "warehouse_access", "warehouse_pending", "flutter_picking_import", "no_sales_snapshot", "flutter_session_import", "no_sales_product_index", "no_sales_products", "no_sales_drafts", "no_sales_edit_access", "no_sales_flutter_receipts", "no_sales_daily_sale", "no_sales_daily_snapshot", "culinary_overview", "culinary_draft", "culinary_posting_check", "culinary_summary_receipt", "culinary_interim_photo", "flutter_culinary_draft_import", "culinary_history", "culinary_preorders", "culinary_preorder_draft", "kitchen_plan", "archive_access", "storefront_cache", "storefront_local_versions", "storefront_assortment", "storefront_pending_photos", "stock_actualization_access", "stock_actualization_state", "illiquids_access", "illiquids_candidates", "illiquids_checks", "illiquids_drafts", "store_task_snapshots", "store_task_report_drafts", "chat_text_outbox")
  }

  /**
   * Clears data, not structure: the tables, their indexes and room_master_table all remain, so the
   * schema and the stored hash survive.
   */
  public override fun clearAllTables() {
    // Deletes the rows of each listed table, and a table left off this list would keep its rows.
    // The false argument tells Room there are no foreign keys to suspend during the deletes, which
    // matches the empty foreign-key sets checked in onValidateSchema.
    super.performClear(false, "active_session", "store_snapshot", "product_snapshot", "catalog_sync_state", "warehouse_items", "warehouse_stores", "warehouse_access", "warehouse_pending", "flutter_picking_import", "no_sales_snapshot", "flutter_session_import", "no_sales_product_index", "no_sales_products", "no_sales_drafts", "no_sales_edit_access", "no_sales_flutter_receipts", "no_sales_daily_sale", "no_sales_daily_snapshot", "culinary_overview", "culinary_draft", "culinary_posting_check", "culinary_summary_receipt", "culinary_interim_photo", "flutter_culinary_draft_import", "culinary_history", "culinary_preorders", "culinary_preorder_draft", "kitchen_plan", "archive_access", "storefront_cache", "storefront_local_versions", "storefront_assortment", "storefront_pending_photos", "stock_actualization_access", "stock_actualization_state", "illiquids_access", "illiquids_candidates", "illiquids_checks", "illiquids_drafts", "store_task_snapshots", "store_task_report_drafts", "chat_text_outbox")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports as required. Room
   * checks this list against the converters supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    // Each of the 23 DAOs gets an entry, whether or not its list is empty.
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // getRequiredConverters is called on the implementation class itself, so no DAO instance has
    // to exist and no lazy holder is touched.
    _typeConvertersMap.put(SessionDao::class, SessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StoreSnapshotDao::class, StoreSnapshotDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProductCatalogDao::class, ProductCatalogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PickingDao::class, PickingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(NoSalesDao::class, NoSalesDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(NoSalesProductsDao::class, NoSalesProductsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(NoSalesDraftDao::class, NoSalesDraftDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(NoSalesDailySalesDao::class, NoSalesDailySalesDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CulinaryOverviewDao::class, CulinaryOverviewDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CulinaryDraftDao::class, CulinaryDraftDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CulinaryInterimDao::class, CulinaryInterimDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CulinaryHistoryDao::class, CulinaryHistoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CulinaryPreorderDao::class, CulinaryPreorderDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CulinaryPreorderDraftDao::class, CulinaryPreorderDraftDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(KitchenPlanDao::class, KitchenPlanDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ArchiveAccessDao::class, ArchiveAccessDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StorefrontDao::class, StorefrontDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StockActualizationDao::class, StockActualizationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(IlliquidsReadDao::class, IlliquidsReadDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StoreTaskDao::class, StoreTaskDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StoreTaskReportDao::class, StoreTaskReportDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(IlliquidsDraftDao::class, IlliquidsDraftDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChatTextOutboxDao::class, ChatTextOutboxDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto migration here takes a spec class, so the returned set is empty and Room needs no spec
   * instances.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Lists 68 auto migrations, each moving the schema exactly one step from N to N+1, from 1 up to
   * 69, the version passed to RoomOpenDelegate. Room chains them from any stored version between 1
   * and 68. Example: a file at 66 runs 66→67, then 67→68, then 68→69.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // The autoMigrationSpecs argument is not read, which matches the empty spec set above.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    // The first link of the chain, so a file at version 1 passes through all 68 steps before
    // validation.
    _autoMigrations.add(SessionDatabase_AutoMigration_1_2_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_2_3_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_3_4_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_4_5_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_5_6_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_6_7_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_7_8_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_8_9_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_9_10_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_10_11_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_11_12_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_12_13_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_13_14_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_14_15_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_15_16_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_16_17_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_17_18_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_18_19_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_19_20_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_20_21_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_21_22_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_22_23_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_23_24_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_24_25_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_25_26_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_26_27_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_27_28_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_28_29_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_29_30_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_30_31_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_31_32_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_32_33_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_33_34_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_34_35_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_35_36_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_36_37_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_37_38_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_38_39_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_39_40_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_40_41_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_41_42_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_42_43_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_43_44_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_44_45_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_45_46_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_46_47_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_47_48_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_48_49_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_49_50_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_50_51_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_51_52_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_52_53_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_53_54_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_54_55_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_55_56_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_56_57_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_57_58_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_58_59_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_59_60_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_60_61_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_61_62_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_62_63_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_63_64_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_64_65_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_65_66_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_66_67_Impl())
    _autoMigrations.add(SessionDatabase_AutoMigration_67_68_Impl())
    // The last link, ending at 69. Raising the schema version past 69 needs a further step from
    // 69, otherwise Room has no path for files already at 69 unless the builder supplies one.
    _autoMigrations.add(SessionDatabase_AutoMigration_68_69_Impl())
    return _autoMigrations
  }

  /**
   * Each accessor returns the value of its lazy holder, so repeated calls give the same DAO object
   * for the life of this database instance.
   */
  public override fun sessions(): SessionDao = _sessionDao.value

  public override fun storeSnapshots(): StoreSnapshotDao = _storeSnapshotDao.value

  /**
   * products() returns ProductCatalogDao, so the accessor name and the DAO type differ.
   */
  public override fun products(): ProductCatalogDao = _productCatalogDao.value

  public override fun picking(): PickingDao = _pickingDao.value

  public override fun noSales(): NoSalesDao = _noSalesDao.value

  public override fun noSalesProducts(): NoSalesProductsDao = _noSalesProductsDao.value

  public override fun noSalesDrafts(): NoSalesDraftDao = _noSalesDraftDao.value

  public override fun noSalesDailySales(): NoSalesDailySalesDao = _noSalesDailySalesDao.value

  public override fun culinaryOverview(): CulinaryOverviewDao = _culinaryOverviewDao.value

  public override fun culinaryDrafts(): CulinaryDraftDao = _culinaryDraftDao.value

  public override fun culinaryInterims(): CulinaryInterimDao = _culinaryInterimDao.value

  public override fun culinaryHistory(): CulinaryHistoryDao = _culinaryHistoryDao.value

  public override fun culinaryPreorders(): CulinaryPreorderDao = _culinaryPreorderDao.value

  public override fun culinaryPreorderDrafts(): CulinaryPreorderDraftDao = _culinaryPreorderDraftDao.value

  public override fun kitchenPlans(): KitchenPlanDao = _kitchenPlanDao.value

  public override fun archiveAccess(): ArchiveAccessDao = _archiveAccessDao.value

  public override fun storefronts(): StorefrontDao = _storefrontDao.value

  public override fun stockActualization(): StockActualizationDao = _stockActualizationDao.value

  /**
   * illiquidsRead() and illiquidsDrafts() return two separate DAOs, each with its own holder.
   */
  public override fun illiquidsRead(): IlliquidsReadDao = _illiquidsReadDao.value

  public override fun storeTasks(): StoreTaskDao = _storeTaskDao.value

  public override fun storeTaskReports(): StoreTaskReportDao = _storeTaskReportDao.value

  public override fun illiquidsDrafts(): IlliquidsDraftDao = _illiquidsDraftDao.value

  /**
   * The last of the 23 accessors. Each one has a matching holder and a matching entry in
   * getRequiredTypeConverterClasses.
   */
  public override fun chatTextOutbox(): ChatTextOutboxDao = _chatTextOutboxDao.value
}
