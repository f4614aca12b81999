/*
 * Models a task assigned to stores and works out its marking progress and report photos from what
 * the server sends. fromWire builds an instance from a JSONObject, and every computed property and
 * method reads only those parsed fields. fullyMarked and partial check coverage per store through
 * marks. marks and reportPhotos use the per-store maps when they exist and otherwise fall back to
 * the flat completed and photo lists. For example, with stores [S1], an empty completedByStore and
 * completed [A], marks("S1") returns [A] and marks("S2") returns an empty list.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException
import org.json.JSONObject

/**
 * Назначенная задача по торговой точке. Разбор допускает несколько
 * имён полей (например, title/product_name, notes/text).
 */
data class AssignedStoreTask(
    val id: String,
    val title: String,
    val notes: String?,
    val author: String?,
    val createdAt: String?,            // сырое значение с сервера
    val createdMillis: Long?,          // распарсенная дата создания
    val deadline: String?,
    val deadlineMillis: Long?,         // распарсенный дедлайн
    val articles: List<String>,
    val articleNames: List<String>,
    val stores: List<String>,
    val storeNames: List<String>,
    val executors: List<String>,       // исполнители
    val executorNames: List<String>,   // имена исполнителей
    val completed: List<String>,
    val completedByStore: Map<String, List<String>>,
    val photos: List<String>,
    val photosByStore: Map<String, List<String>>,
    val status: StoreTaskStatus,
    val quantity: Int?,            // количество; null — не задано
) {
    /** Задача ещё активна (не завершена и не провалена). */
    val active: Boolean get() = status !in listOf(StoreTaskStatus.Completed, StoreTaskStatus.Failed)

    /** Все артикулы отмечены во всех точках (или в общем списке, если точек нет). */
    val fullyMarked: Boolean
        get() = articles.isNotEmpty() && (if (stores.isEmpty()) covers(completed) else stores.all { covers(marks(it)) })

    /** Частичная отметка: что-то уже отмечено, но задача ещё не покрыта целиком. */
    val partial: Boolean
        get() = articles.isNotEmpty() && !fullyMarked &&
            (if (stores.isNotEmpty()) stores.any { marks(it).isNotEmpty() } else completed.isNotEmpty())

    /**
     * Uses the flat completed list even when per-store marks exist, so it counts raw entries. For
     * example, 3 completed out of 4 articles gives 0.75. Duplicate entries could push the ratio
     * above 1, which is why it is clamped. The empty-articles guard returns 0 instead of the NaN
     * that 0f/0 would give.
     */
    val progress: Float
        get() = if (articles.isEmpty()) 0f else (completed.size.toFloat() / articles.size).coerceIn(0f, 1f)

    /** Отметки по точке; без разбивки на магазины — общий список. */
    fun marks(store: String?): List<String> =
        if (store == null) completed
        else if (completedByStore.isNotEmpty()) completedByStore[store].orEmpty()
        else completed.takeIf { stores.isEmpty() || stores.singleOrNull() == store }.orEmpty()

    /** Фото отчёта по точке; без разбивки — общий список, если точка единственная. */
    fun reportPhotos(store: String): List<String> =
        photosByStore[store]
            ?: photos.takeIf { photosByStore.isEmpty() && stores.singleOrNull() == store }.orEmpty()

    /** Поиск по заголовку, заметкам и артикулам. */
    fun matches(query: String): Boolean =
        query.isEmpty() ||
            title.contains(query, ignoreCase = true) ||
            (notes?.contains(query, ignoreCase = true) == true) ||
            articles.any { it.contains(query, ignoreCase = true) }

    /**
     * Compares as sets, so order, duplicates and extra marked entries don't matter: articles [A,
     * B] with marked [B, A, A, C] counts as covered. An empty articles list would always be
     * covered, which is why fullyMarked and partial check isNotEmpty first.
     */
    private fun covers(marked: List<String>) = marked.toSet().containsAll(articles)

    companion object {
        fun fromWire(obj: JSONObject): AssignedStoreTask {
            // The id is the only required field; without it the whole task is rejected with
            // IOException.
            val id = obj.taskText("id") ?: throw IOException("Missing task identifier")
            // The raw date strings are kept next to their parsed millis, and taskDate runs only
            // when the text is present.
            val createdAt = obj.taskText("created_at")
            val deadline = obj.taskText("deadline")
            val completedByStoreObj = obj.optJSONObject("completed_articles_by_store")
            // Each store key maps either to the "articles" list of a nested object or to the value
            // read directly as a list. A missing object gives null here, and orEmpty below then
            // makes marks fall back to completed.
            val completedByStore = completedByStoreObj?.keys()?.asSequence()
                ?.associateWith { store ->
                    when (val value = completedByStoreObj.opt(store)) {
                        is JSONObject -> value.taskList("articles")
                        else -> taskWireList(value)
                    }
                }
            val photosByStoreObj = obj.optJSONObject("photos_by_store")
            // Uses the same two shapes as the completed map, except nested objects hold their list
            // under "urls".
            val photosByStore = photosByStoreObj?.keys()?.asSequence()
                ?.associateWith { store ->
                    when (val value = photosByStoreObj.opt(store)) {
                        is JSONObject -> value.taskList("urls")
                        else -> taskWireList(value)
                    }
                }
            // Title falls back to "Задача". The status is the first entry whose wire value
            // matches; an unknown or missing status becomes Fresh. A quantity that isn't an
            // integer becomes null.
            return AssignedStoreTask(
                id = id,
                title = obj.taskText("title") ?: obj.taskText("product_name") ?: "Задача",
                notes = obj.taskText("notes") ?: obj.taskText("text"),
                author = obj.taskText("created_by_name"),
                createdAt = createdAt,
                createdMillis = createdAt?.let(::taskDate),
                deadline = deadline,
                deadlineMillis = deadline?.let(::taskDate),
                articles = obj.taskList("articles", "product_id"),
                articleNames = obj.taskList("article_names", "product_name", true),
                stores = obj.taskList("stores", "store_code"),
                storeNames = obj.taskList("store_names", "store_name", true),
                executors = obj.taskList("executors", "executor_id"),
                executorNames = obj.taskList("executor_names", "executor_name", true),
                completed = obj.taskList("completed_articles"),
                completedByStore = completedByStore.orEmpty(),
                photos = obj.taskList("photo_urls"),
                photosByStore = photosByStore.orEmpty(),
                status = StoreTaskStatus.entries.firstOrNull { it.wire == obj.taskText("status") }
                    ?: StoreTaskStatus.Fresh,
                quantity = obj.taskText("quantity")?.toIntOrNull(),
            )
        }
    }
}
