/*
 * Lists every state the app can show as one sealed hierarchy of immutable values, and
 * SessionViewModel.mutableScreen holds the current one. A screen changes when that value is
 * replaced, often with copy() of the current state, as the view-model extensions do. Every state
 * except Starting and SignIn carries the account's Home, in one of three ways: directly, through
 * the NoSales value in analytics, or (for InstructionPractice) through lesson. Several states nest
 * another whole SessionScreen in fields such as returnTo, parent, source, reminderParent or
 * clusteringOrigin. Because they are data classes, two states are equal when all their fields are,
 * and their Session is compared by identity.
 */
package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes
import androidx.compose.ui.text.input.TextFieldValue
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.io.File

/**
 * What the app shows. SessionViewModel.mutableScreen holds one of these; the root composable
 * draws the screen that belongs to it. Every signed-in screen leads back to its account home
 * (see accountHome).
 */
sealed class SessionScreen {
    /**
     * Message(x) is only shorthand for SignIn(message = x), so the result has a null usernameHint
     * and isBusy set to false.
     */
    companion object {
        /** The sign-in screen telling why the stored session ended. */
        internal fun Message(@StringRes message: Int): SessionScreen = SignIn(message = message)
    }

    /**
     * It has no fields, so there is a single instance and every Starting compares equal.
     */
    data object Starting : SessionScreen()

    /**
     * message holds a string resource id rather than text. Every field has a default, so SignIn()
     * carries no hint, no busy flag and no message.
     */
    data class SignIn(
        val usernameHint: String? = null,
        val isBusy: Boolean = false,
        @param:StringRes val message: Int? = null,
    ) : SessionScreen()

    /**
     * The account home, and the value that every other signed-in state embeds. Session is a plain
     * class that does not override equals, so two Homes are equal only when they share the same
     * Session object and all other fields match. A Home from a new sign-in therefore never equals
     * an older one. Changing a Home field means copying the Home and then copying each state that
     * embeds it.
     */
    data class Home(
        val session: Session,
        val activeName: String? = null,
        val offlineCache: Boolean = false,
        val canArchive: Boolean = false,
        val managedUserAccess: ManagedUserAccess = ManagedUserAccess(),
        val salesStatus: NoSalesAnalyticsStatus = NoSalesAnalyticsStatus(),
        val catalogSyncedAt: Long? = null,
        val isBusy: Boolean = false,
        @param:StringRes val message: Int? = null,
        val loginSync: LoginCatalogPhase? = null,
        val catalogSyncPhase: LoginCatalogPhase? = null,
    ) : SessionScreen() {
        /**
         * This getter and the aliases below only read constructor properties. copy() takes the
         * constructor names, so to change one, pass offlineCache, activeName, canArchive,
         * managedUserAccess, salesStatus or catalogSyncedAt.
         */
        val offline: Boolean get() = offlineCache
        val storeTitle: String? get() = activeName
        val archiveAllowed: Boolean get() = canArchive
        /**
         * Only the manage flag of managedUserAccess is read here; its other fields have no effect
         * on this value.
         */
        val usersAllowed: Boolean get() = managedUserAccess.manage
        /**
         * Alias of salesStatus. It is also what NoSales reads as the default for its own
         * analyticsStatus when built.
         */
        val analyticsStatus: NoSalesAnalyticsStatus get() = salesStatus
        /**
         * Alias of catalogSyncedAt, which is null by default.
         */
        val catalogSyncTime: Long? get() = catalogSyncedAt
    }

    /** Product search and catalog. */
    data class Search internal constructor(
        val home: Home,
        internal val catalogQuery: CatalogQuery? = null,
        val query: String = "",
        val sort: CatalogSort = CatalogSort(),
        val catalogFilters: CatalogFilters = CatalogFilters(),
        val catalogAccess: CatalogSearchAccess = CatalogSearchAccess(),
        val catalogStore: String? = null,
        val storeCode: String? = null,
        internal val products: List<CatalogProduct> = emptyList(),
        val productCount: Int = 0,
        val hasMore: Boolean = false,
        val catalogCards: Map<String, CatalogSearchCardData> = emptyMap(),
        internal val selected: CatalogProduct? = null,
        val subgroup: CatalogSubgroup? = null,
        val subgroupSearch: Boolean = false,
        val photoGallery: CatalogProductGallery? = null,
        val productReports: CatalogProductReports? = null,
        val priceTag: StorefrontPriceTag? = null,
        val scanner: BarcodeScan? = null,
        val clusteringOrigin: SessionScreen? = null,
        val loading: Boolean = false,
        val refreshing: Boolean = false,
        val verifyingCatalogScope: Boolean = false,
        @param:StringRes val message: Int? = null,
        val restoreRequested: Boolean = false,
        val returnToHistory: Boolean = false,
        val returnTo: SessionScreen? = null,
    ) : SessionScreen() {
        /**
         * Read-only alias of sort; copy() still needs the name sort.
         */
        val catalogSort: CatalogSort get() = sort
        /**
         * Alias of catalogStore only. storeCode is a separate field and is not read here.
         */
        val searchStore: String? get() = catalogStore
    }

    /** A barcode scan in progress, held by Search.scanner and StorefrontScanDraft.capture. */
    data class BarcodeScan(
        val loading: Boolean = false,
        @param:StringRes val status: Int? = null,
        val pending: Boolean = false,
        @param:StringRes val message: Int? = null,
    )

    /** No-sales reports; with open == false it is the analytics dashboard. */
    data class NoSales internal constructor(
        val home: Home,
        val open: Boolean = false,
        val store: String? = null,
        val id: String? = null,
        val thread: NoteThread? = null,
        val overview: NoSalesStoreOverview? = null,
        internal val rows: List<NoSalesWireRow> = emptyList(),
        val activeProducts: Map<String, NoSalesProduct>? = null,
        val drafts: Map<String, NoSalesDraft> = emptyMap(),
        val completedDrafts: Map<String, NoSalesDraft> = emptyMap(),
        val dailySales: NoSalesDailySales? = null,
        val reportNetworkSsr: Map<String, Double> = emptyMap(),
        val occupied: Map<NoSalesPositionId, String> = emptyMap(),
        /** The last report date of each store, as the account socket told it. */
        val allReportDates: Map<String, String> = emptyMap(),
        internal val filter: NoSalesFilter = NoSalesFilter.All,
        internal val networkFilter: NoSalesFilter? = null,
        val query: String = "",
        val search: Boolean = false,
        val queueOpen: Boolean = false,
        val catalog: NoSalesCatalogRoute? = null,
        internal val editor: NoSalesDraft? = null,
        /** The position whose check is open (its lock held). */
        internal val inspectionRow: NoSalesWireRow? = null,
        val highlightedProduct: String? = null,
        internal val reportListPosition: NoSalesListPosition? = null,
        val reportSortOrder: Map<String, Int> = emptyMap(),
        internal val picking: ReportPickingIndex? = null,
        val inspectionPhoto: File? = null,
        val inspectionPhotoRemoved: Boolean = false,
        val preparingInspectionPhoto: Boolean = false,
        /** The saved check's draft operation whose print format is being asked (the print sheet after a save). */
        val inspectionPrintOperation: String? = null,
        internal val verificationFeedback: NoSalesVerificationFeedback? = null,
        @param:StringRes val verificationFailure: Int? = null,
        val analyticsStatus: NoSalesAnalyticsStatus = home.analyticsStatus,
        val archivedSpeed: Map<String, List<NoSalesArchivedDay>> = emptyMap(),
        val awaitingOtherStores: Set<String> = emptySet(),
        val canEdit: Boolean = false,
        val recordScopedEdits: Boolean = false,
        val showReportButtons: Boolean = false,
        val dashboardNoSalesRevision: Long = 0L,
        val dashboardIlliquidsRevision: Long = 0L,
        val dashboardScroll: Int = 0,
        internal val restoreListPosition: NoSalesListPosition? = null,
        val offline: Boolean = home.offline,
        val loading: Boolean = false,
        val refreshing: Boolean = false,
        val saving: Boolean = false,
        val locking: Boolean = false,
        val quickNoteSending: Boolean = false,
        @param:StringRes val message: Int? = null,
        val returnTo: SessionScreen? = null,
    ) : SessionScreen()

    /**
     * Wraps the whole NoSales state in analytics, so home, drafts and the dashboard fields stay
     * held while this state shows. Equality also covers that nested state. Only filter uses
     * IlliquidsFilter here, while period is a separate internal NoSalesArchivePeriod, and photos
     * and inspection are internal too.
     */
    data class NoSalesHistory internal constructor(
        val analytics: NoSales,
        internal val date: ReportHistoryDate? = null,
        internal val dates: List<ReportHistoryDate> = emptyList(),
        val stores: List<NoSalesArchiveStore> = emptyList(),
        val store: String? = null,
        val catalogProducts: Map<String, ArchiveHistoryProduct> = emptyMap(),
        val salesByStore: Map<String, NoSalesDailySales> = emptyMap(),
        val showPeriod: Boolean = false,
        val showPositions: Boolean = false,
        internal val period: NoSalesArchivePeriod? = null,
        val filter: IlliquidsFilter = IlliquidsFilter.All,
        val onlySold: Boolean = false,
        val loading: Boolean = false,
        val detailsLoading: Boolean = false,
        val failed: Boolean = false,
        internal val photos: NoSalesHistoryPhotos? = null,
        internal val inspection: ArchiveHistoryCheckSelection<NoSalesArchivePosition>? = null,
    ) : SessionScreen()

    /**
     * Holds the NoSales state in analytics, like the other analytics states. data is null by
     * default and loading is a separate flag, so a state can keep earlier data while loading is
     * true. period defaults to 0, store to null, and completed and total both start at 0.
     */
    data class SalesDynamics(
        val analytics: NoSales,
        val data: SalesDynamicsData? = null,
        val period: Int = 0,
        val store: String? = null,
        val canChooseStores: Boolean = false,
        val expanded: SalesDynamicsExpansion = SalesDynamicsExpansion(),
        val scrollOffset: Int = 0,
        val completed: Int = 0,
        val total: Int = 0,
        val scopeChanged: Boolean = false,
        val loading: Boolean = false,
        @param:StringRes val message: Int? = null,
    ) : SessionScreen()

    /**
     * storeCode and store are set independently: one is a code string, the other a StoreSnapshot.
     * product and snapshot are likewise separate nullable fields.
     */
    data class StockActualization(
        val analytics: NoSales,
        val storeCode: String? = null,
        val store: StoreSnapshot? = null,
        val product: StockActualizationItem? = null,
        val snapshot: StockActualizationView? = null,
        val loading: Boolean = false,
        val refreshing: Boolean = false,
        @param:StringRes val message: Int? = null,
    ) : SessionScreen()

    /**
     * snapshot and overview share the type IlliquidsOverview but are separate fields. selected,
     * editor and gallery each default to null, and filter starts at IlliquidsFilter.All. picking
     * stays internal, as it does in NoSales.
     */
    data class Illiquids internal constructor(
        val analytics: NoSales,
        val day: String = "",
        val store: String? = null,
        val snapshot: IlliquidsOverview? = null,
        val overview: IlliquidsOverview? = null,
        val filter: IlliquidsFilter = IlliquidsFilter.All,
        val selected: IlliquidsPosition? = null,
        val editor: IlliquidsEditor? = null,
        val gallery: IlliquidsGallery? = null,
        internal val picking: ReportPickingIndex? = null,
        val acrossSelection: Boolean = false,
        val showingDirectory: Boolean = false,
        val showingPositions: Boolean = false,
        val loading: Boolean = false,
        val refreshing: Boolean = false,
        @param:StringRes val message: Int? = null,
    ) : SessionScreen()

    /**
     * Holds the NoSales state in analytics. Three pairs of fields share a type but stay separate:
     * date and selectedDate (ReportHistoryDate), day and snapshot (IlliquidsHistoryDay), and sales
     * and salesByStore (NoSalesDailySales). Occurrences, the period and the whole screen each have
     * their own loading and failure flags, and detailsLoading, refreshing and error are further
     * independent flags.
     */
    data class IlliquidsHistory internal constructor(
        val analytics: NoSales,
        internal val date: ReportHistoryDate? = null,
        internal val selectedDate: ReportHistoryDate? = null,
        internal val dates: List<ReportHistoryDate> = emptyList(),
        internal val day: IlliquidsHistoryDay? = null,
        internal val snapshot: IlliquidsHistoryDay? = null,
        internal val period: IlliquidsHistoryPeriod? = null,
        internal val positions: List<IlliquidsHistoryTimeline> = emptyList(),
        val positionPeriod: Boolean = false,
        internal val products: Map<String, CatalogProduct> = emptyMap(),
        val catalogProducts: Map<String, ArchiveHistoryProduct> = emptyMap(),
        val sales: Map<String, NoSalesDailySales> = emptyMap(),
        val salesByStore: Map<String, NoSalesDailySales> = emptyMap(),
        val store: String? = null,
        val filter: IlliquidsFilter = IlliquidsFilter.All,
        val onlySold: Boolean = false,
        val showPeriod: Boolean = false,
        val showPositions: Boolean = false,
        val occurrences: List<ArchiveReportOccurrences> = emptyList(),
        val occurrencesLoading: Boolean = false,
        val occurrencesFailed: Boolean = false,
        val periodLoading: Boolean = false,
        val periodFailed: Boolean = false,
        val loading: Boolean = false,
        val detailsLoading: Boolean = false,
        val refreshing: Boolean = false,
        val failed: Boolean = false,
        val error: Boolean = false,
        /** The position whose checked photo is shown large. */
        internal val photo: IlliquidsCheck? = null,
    ) : SessionScreen()

    /**
     * saving is a String? rather than a flag. editor and locationEditor are two fields of the same
     * ClusterLocationEditor type, and addressEditor is internal. error is a plain flag that sits
     * beside errorResource, which holds a string resource id.
     */
    data class Clustering internal constructor(
        val analytics: NoSales,
        val storeCode: String? = null,
        val product: ClusterProduct? = null,
        val detail: ClusterDetail? = null,
        val directory: List<StoreSnapshot>? = null,
        val editor: ClusterLocationEditor? = null,
        val locationEditor: ClusterLocationEditor? = null,
        internal val addressEditor: ClusterAddressEditor? = null,
        val pendingCategory: String? = null,
        val saving: String? = null,
        val choosingStore: Boolean = false,
        val pickingCluster: Boolean = false,
        val picking: Boolean = false,
        val submitting: Boolean = false,
        val storesLoading: Boolean = false,
        val loading: Boolean = false,
        val error: Boolean = false,
        @param:StringRes val errorResource: Int? = null,
    ) : SessionScreen()

    /**
     * offline defaults to analytics.home.offline, read once at construction. copy() passes the
     * current value on, so a later copy with a different analytics keeps the old offline unless
     * offline is passed too. stores is used while store is null, and map switches to the floor
     * plan.
     */
    data class Storefronts(
        val analytics: NoSales,
        val store: StorefrontStore? = null,
        /** The stores to choose from while no store is open. */
        val stores: List<StorefrontStore> = emptyList(),
        /** The store's floor plan is shown instead of its storefront list. */
        val map: Boolean = false,
        val entries: List<StorefrontEntry> = emptyList(),
        val selected: StorefrontEntry? = null,
        val report: StorefrontReport? = null,
        val editor: StorefrontEditor? = null,
        val history: StorefrontHistoryView? = null,
        val attachment: StorefrontAttachmentView? = null,
        val attachNotice: StorefrontAttachmentNotice? = null,
        val priceTag: StorefrontPriceTag? = null,
        val recoveredFromFlutter: Boolean = false,
        val browsedAway: Boolean = false,
        val offline: Boolean = analytics.home.offline,
        val loading: Boolean = false,
        @param:StringRes val message: Int? = null,
    ) : SessionScreen()

    /**
     * One day's culinary report, held over the NoSales state in analytics. report is null by
     * default, with loading and a string resource message beside it.
     */
    data class CulinaryEffectiveness(
        val analytics: NoSales,
        val day: String = "",
        val report: CulinaryDailyReport? = null,
        val loading: Boolean = false,
        @param:StringRes val message: Int? = null,
    ) : SessionScreen()

    /**
     * Unlike the analytics states, this one holds Home directly. offline defaults to home.offline
     * only at construction, so copy(home = …) keeps the earlier offline value unless offline is
     * given too. reminderParent can nest another whole screen state, and detail and dishOverview
     * share the type CulinaryDishOverview but are separate fields.
     */
    data class Culinary internal constructor(
        val home: Home,
        val day: String = "",
        val store: String? = null,
        val snapshot: CulinarySnapshot? = null,
        internal val editor: CulinaryEditor? = null,
        internal val conflict: CulinaryConflict? = null,
        val photo: CulinaryPhotoViewer? = null,
        val detail: CulinaryDishOverview? = null,
        val dishOverview: CulinaryDishOverview? = null,
        val gallery: CulinaryGalleryView? = null,
        internal val preorders: CulinaryPreorderView? = null,
        val history: CulinaryHistoryView? = null,
        internal val shipmentEditor: CulinaryShipmentEditor? = null,
        internal val meanEditor: CulinaryMeanEditor? = null,
        val dayPhotos: String? = null,
        val expandedDishes: Set<String> = emptySet(),
        /** The day's checkpoint drafts of the shown store, the account's queue and the status message. */
        val drafts: List<CulinaryDraft> = emptyList(),
        internal val queue: CulinaryQueue = CulinaryQueue(),
        @param:StringRes val message: Int? = null,
        val reminderParent: SessionScreen? = null,
        val offline: Boolean = home.offline,
        val loading: Boolean = false,
        val refreshing: Boolean = false,
    ) : SessionScreen() {
        /** The day overview itself is on screen: no overlay covers it. */
        val showsCulinaryOverview: Boolean
            get() = detail == null && dishOverview == null && gallery == null &&
                preorders == null && history == null
    }

    /**
     * input keeps one String per CulinaryControlField, apart from the loaded settings. stockPoints
     * is an internal set, so a point appears at most once. loading, saving and saved are
     * independent flags, and error holds a string resource id.
     */
    data class CulinaryAdministration internal constructor(
        val home: Home,
        val settings: CulinaryControlSettings? = null,
        val input: Map<CulinaryControlField, String> = emptyMap(),
        val captureWindows: Map<CulinaryCaptureType, CulinaryCaptureWindow> = emptyMap(),
        internal val stockPoints: Set<CulinaryControlPoint> = emptySet(),
        val showMeansToUsers: Boolean = false,
        val loading: Boolean = false,
        val saving: Boolean = false,
        val saved: Boolean = false,
        @param:StringRes val error: Int? = null,
    ) : SessionScreen()

    /**
     * parent can nest another screen state. selection is a set of strings, so adding the same key
     * twice keeps a single entry.
     */
    data class CulinaryAssortment(
        val home: Home,
        val parent: SessionScreen? = null,
        val board: CulinaryAssortmentBoard? = null,
        val selection: Set<String> = emptySet(),
        val working: Boolean = false,
        @param:StringRes val error: Int? = null,
    ) : SessionScreen()

    /**
     * day and period have no defaults, so every Kitchen must be built with both. area is a second,
     * optional KitchenPeriod, and returnTo can nest another screen state.
     */
    data class Kitchen internal constructor(
        val home: Home,
        val day: String,
        internal val period: KitchenPeriod,
        internal val area: KitchenPeriod? = null,
        val plan: KitchenPlan? = null,
        val planModal: KitchenPlanModal? = null,
        val weightEditor: KitchenWeightEditor? = null,
        val weightHistory: KitchenWeightHistory? = null,
        internal val orderHistory: KitchenOrderHistory? = null,
        val loading: Boolean = false,
        val failed: Boolean = false,
        val returnTo: SessionScreen? = null,
    ) : SessionScreen() {
        // True only when all four overlay fields are null; area, plan, loading and failed do not
        // affect it. For example, a non-null weightHistory makes it false even when a plan is
        // loaded.
        val showsKitchenPlan: Boolean
            get() = planModal == null && weightEditor == null && weightHistory == null && orderHistory == null
    }

    /**
     * Unlike most states, route, snapshot and feedback are non-null and start as default objects,
     * so no null marks them as not yet loaded. serverVersion starts at 0L and collected at false.
     */
    data class Warehouse(
        val home: Home,
        val route: WarehouseRoute = WarehouseRoute(),
        val snapshot: PickingSnapshot = PickingSnapshot(),
        val query: String = "",
        val collected: Boolean = false,
        val serverVersion: Long = 0L,
        val feedback: PickingFeedback = PickingFeedback(),
        val refreshing: Boolean = false,
    ) : SessionScreen()

    /**
     * composer keeps a Compose TextFieldValue, which holds the selection as well as the text.
     * attachmentMenuRestoreIme is a nullable Boolean, so null is a third state beside true and
     * false. returnToPhoto can nest another screen state, and contacts, communities and community
     * are internal.
     */
    data class Messenger internal constructor(
        val home: Home,
        val tab: MessengerTab = MessengerTab.Chats,
        val conversations: List<ChatConversation> = emptyList(),
        internal val contacts: List<ChatContact> = emptyList(),
        internal val communities: List<ChatCommunity> = emptyList(),
        val conversation: ChatConversation? = null,
        internal val community: ChatCommunity? = null,
        val messages: List<ChatMessage> = emptyList(),
        val pending: List<PendingChatText> = emptyList(),
        val photoDrafts: List<String> = emptyList(),
        val hasOlderMessages: Boolean = false,
        val olderMessagesError: Boolean = false,
        val presence: Map<String, ChatPresence> = emptyMap(),
        val avatars: Map<String, String?> = emptyMap(),
        val typingAuthors: Map<String, String> = emptyMap(),
        val composer: TextFieldValue = TextFieldValue(),
        val replyTo: ChatMessage? = null,
        val voiceDraft: ChatVoiceDraft? = null,
        val voiceRecordingSince: Long? = null,
        val voiceBusy: Boolean = false,
        val preparingPhotos: Boolean = false,
        val savingDraft: Boolean = false,
        val mutatingMessage: Boolean = false,
        val groupPanel: MessengerGroupPanel? = null,
        val communityPanel: MessengerCommunityPanel? = null,
        val attachmentMenuRestoreIme: Boolean? = null,
        val returnToPhoto: SessionScreen? = null,
        val loading: Boolean = false,
        val refreshing: Boolean = false,
        val failed: Boolean = false,
        val refreshError: Boolean = false,
        @param:StringRes val sendError: Int? = null,
    ) : SessionScreen() {
        // Alias of hasOlderMessages; copy() must use hasOlderMessages.
        val hasOlder: Boolean get() = hasOlderMessages
    }

    /**
     * filter starts at NotesFilter.All and page at null. id and thread are separate nullable
     * fields, and analytics is false unless set.
     */
    data class Notes internal constructor(
        val home: Home,
        val id: String? = null,
        internal val page: NotesPage? = null,
        internal val filter: NotesFilter = NotesFilter.All,
        val thread: NoteThread? = null,
        val loading: Boolean = false,
        @param:StringRes val message: Int? = null,
        /** Opened on its analytics page (the startup choice "Аналитика сообщений"). */
        val analytics: Boolean = false,
    ) : SessionScreen()

    /**
     * form has no default and must always be given. source can nest another screen state, and
     * message holds a string resource id.
     */
    data class NoteDraft(
        val home: Home,
        val form: NoteCreation,
        val source: SessionScreen? = null,
        val sending: Boolean = false,
        @param:StringRes val message: Int? = null,
    ) : SessionScreen()

    /**
     * filter defaults to the first declared StoreTaskFilter entry, so reordering that enum changes
     * the starting filter. message and errorRes both hold string resource ids, and isSaving and
     * sendingReport are separate flags.
     */
    data class Tasks internal constructor(
        val home: Home,
        val tasks: List<AssignedStoreTask> = emptyList(),
        internal val filter: StoreTaskFilter = StoreTaskFilter.entries.first(),
        val selected: AssignedStoreTask? = null,
        val returnToPhoto: SessionScreen? = null,
        val loading: Boolean = false,
        val preparingPhoto: Boolean = false,
        val sendingReport: Boolean = false,
        @param:StringRes val message: Int? = null,
        val creation: StoreTaskCreateFlow? = null,
        // The selected task's report (its draft over the task's marks) and catalog, as OpenStoreTask and
        // RunSaveStoreTaskPhoto write them through updateStoreTask.
        val report: StoreTaskReport? = null,
        val catalog: StoreTaskCatalog? = null,
        val isSaving: Boolean = false,
        @param:StringRes val errorRes: Int? = null,
    ) : SessionScreen()

    /**
     * filters and listing start as default objects. report and selectedReport are separate
     * nullable ArchiveReportView fields, and error holds a string resource id.
     */
    data class Archive internal constructor(
        val home: Home,
        val filters: ArchiveFilters = ArchiveFilters(),
        val listing: ArchiveListing = ArchiveListing(),
        val report: ArchiveReportView? = null,
        val selectedReport: ArchiveReportView? = null,
        val loading: Boolean = false,
        @param:StringRes val error: Int? = null,
    ) : SessionScreen()

    /**
     * users is nullable, so null stays distinct from an empty list. pendingRemoval holds one user,
     * while removalNotice holds a string resource id.
     */
    data class ManagedUsers(
        val home: Home,
        val users: List<ManagedUser>? = null,
        val loading: Boolean = false,
        @param:StringRes val message: Int? = null,
        val editor: ManagedUserEditorState? = null,
        @param:StringRes val removalNotice: Int? = null,
        val pendingRemoval: ManagedUser? = null,
    ) : SessionScreen()

    /**
     * The fully qualified type is needed because, inside SessionScreen, the simple name
     * RolePermissions means this nested class. original and draft are separate values of that
     * type. Unlike most states, message here is plain text, not a resource id.
     */
    data class RolePermissions(
        val home: Home,
        val role: String = "",
        val original: com.bravilia.aa.nativeapp.RolePermissions? = null,
        val draft: com.bravilia.aa.nativeapp.RolePermissions? = null,
        val loading: Boolean = false,
        val saving: Boolean = false,
        val message: String? = null,
    ) : SessionScreen()

    /**
     * active is a nullable Boolean, so null is a third state beside true and false. ownRole is
     * null by default, and loading, saving and failed are independent flags.
     */
    data class MaintenanceAdmin(
        val home: Home,
        val active: Boolean? = null,
        val draft: String = "",
        val ownRole: OwnRoleSelection? = null,
        val loading: Boolean = false,
        val saving: Boolean = false,
        val failed: Boolean = false,
    ) : SessionScreen()

    /**
     * It holds only home, so two EmergencyAdmin states are equal exactly when their Homes are.
     */
    data class EmergencyAdmin(
        val home: Home,
    ) : SessionScreen()

    /**
     * updatingOrganizationId is a nullable Long naming a single organization by id. editor and
     * create are separate nullable fields.
     */
    data class PlatformOrganizations(
        val home: Home,
        val entries: List<PlatformOrganization> = emptyList(),
        val editor: PlatformOrganizationEditor? = null,
        val create: PlatformOrganizationCreation? = null,
        val updatingOrganizationId: Long? = null,
        val loading: Boolean = false,
    ) : SessionScreen()

    /**
     * Same shape as EmergencyAdmin: equality rests on home alone.
     */
    data class Weather(
        val home: Home,
    ) : SessionScreen()

    /**
     * It also carries only home, with no state of its own.
     */
    data class UpdateHistory(
        val home: Home,
    ) : SessionScreen()

    /**
     * step and scrollOffset both start at 0.
     */
    data class Instruction(
        val home: Home,
        val step: Int = 0,
        val scrollOffset: Int = 0,
    ) : SessionScreen()

    /**
     * Has no home field of its own; its Home is reached through lesson, the Instruction state it
     * wraps together with a store.
     */
    data class InstructionPractice(
        val lesson: Instruction,
        val store: InstructionStore,
    ) : SessionScreen()

    /**
     * clearingCache is the only field beside home, and it starts as false.
     */
    data class Settings(
        val home: Home,
        val clearingCache: Boolean = false,
    ) : SessionScreen()
}

/** The warehouse screen's place: the store list (no store) or one store's items. */
data class WarehouseRoute(val storeCode: String? = null)
