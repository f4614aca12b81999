package com.bravilia.aa.nativeapp

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.util.LinkedHashSet
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

public class AuthApi(public val transport: AppApiTransport = AppApiTransport()) {
    private suspend fun downloadResource(
        connection: HttpURLConnection,
        destination: File,
        accept: String,
        maxBytes: Int,
        progress: ((Float?) -> Unit)?,
    ) {
        try {
            connection.setRequestProperty("Accept", accept)
            // Any status other than 200 counts as unavailable, including other 2xx codes.
            if (connection.responseCode != 200) throw AuthException(AuthFailure.Unavailable)
            val expected = connection.contentLength
            // A declared size over the limit fails before any byte is read. An unknown size (-1)
            // passes, and the running total below enforces the limit instead.
            if (expected > maxBytes) invalidResponse()
            // При загрузке с прогрессом нужно свободное место вдвое больше объявленного размера.
            if (progress != null && expected > 0 &&
                destination.parentFile?.let { it.usableSpace < expected.toLong() * 2L } == true
            ) {
                throw AppUpdateStorageException()
            }
            var total = 0
            connection.inputStream.use { input ->
                FileOutputStream(destination).use { output ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        // Checked once per 32 KiB chunk so cancellation stops the download
                        // promptly. The cancellation exception is not an IOException, so it is not
                        // mapped to Unavailable.
                        coroutineContext.ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        total += count
                        // The check comes before the write, so the chunk that crosses maxBytes is
                        // never written.
                        if (total > maxBytes) invalidResponse()
                        output.write(buffer, 0, count)
                        // For example, 16384 of 65536 declared bytes reports 0.25. Null means the
                        // total size is unknown.
                        progress?.invoke(if (expected > 0) total.toFloat() / expected else null)
                    }
                }
            }
            // contentLength is -1 when the size is unknown, so only a declared size is compared,
            // and a body shorter or longer than declared is rejected.
            if (expected >= 0 && total != expected) invalidResponse()
        } catch (error: AppUpdateStorageException) {
            // Нехватка места пробрасывается как есть, прочие сбои ввода-вывода — как недоступность.
            throw error
        } catch (error: IOException) {
            throw AuthException(AuthFailure.Unavailable)
        } finally {
            // Runs on every exit path, including cancellation and rejected responses.
            connection.disconnect()
        }
    }

    public suspend fun noSalesProducts(
        current: Session,
        store: String?,
        scope: String,
        visibleFields: Set<String>,
    ): NoSalesProductExport = productStoreStates(current, store) { input ->
        readNoSalesProductExport(input, scope, store, visibleFields)
    }

    public suspend fun storefrontAssortment(
        current: Session,
        store: String?,
        scope: String,
    ): List<StorefrontAssortmentState> = productStoreStates(current, store) { input ->
        readStorefrontAssortment(input, scope, store)
    }

    private suspend fun <T> productStoreStates(
        current: Session,
        store: String?,
        consume: suspend (InputStream) -> T,
    ): T = binary(productStoreStatesRoute(store), current, consume)

    public suspend fun downloadProductStoreStates(current: Session, store: String?, destination: File) {
        download(productStoreStatesRoute(store), current, destination)
    }

    public suspend fun illiquidsSnapshot(current: Session): JSONObject =
        request(
            route = "illiquids/sync",
            session = current,
            maxResponseBytes = 8 * 1024 * 1024,
        )

    /**
     * Аналитика неликвидов: необязательная дата отчёта и, при [positions], позиции
     * одного магазина или всех магазинов сразу.
     */
    public suspend fun illiquidsHistory(
        current: Session,
        day: String? = null,
        positions: Boolean = false,
        store: String? = null,
    ): JSONObject {
        val dateQuery = day?.let { "&report_date=${archiveEncode(it)}" }.orEmpty()
        val storeQuery = if (positions) {
            // Store is used only for positions. With no store, all stores are requested.
            store?.let { "&store_code=${archiveEncode(it)}" } ?: "&all_stores=1"
        } else {
            ""
        }
        return request(
            route = "illiquids/analytics&photo_scope=eligible_v1$dateQuery$storeQuery",
            session = current,
            maxResponseBytes = 24 * 1024 * 1024,
        )
    }

    public suspend fun uploadIlliquidsPhoto(current: Session, draft: IlliquidsDraft, image: File): String =
        uploadJpeg(
            route = "illiquids/photo",
            session = current,
            image = image,
            fields = mapOf(
                "store_code" to draft.store,
                "product_id" to draft.article,
                "report_date" to draft.day,
            ),
            imageField = "file",
        ).also { path ->
            // Сервер обязан вернуть путь, относящийся именно к этому черновику.
            if (!illiquidsPhotoMatches(
                    current.profile.organization,
                    draft.store,
                    draft.article,
                    draft.day,
                    path,
                )
            ) {
                invalidResponse()
            }
        }

    @Throws(AuthException::class)
    public suspend fun saveIlliquids(current: Session, draft: IlliquidsDraft): IlliquidsCheck {
        // Refused before any request is sent.
        if (!canSubmitIlliquids(current)) throw AuthException(AuthFailure.AccessDenied)
        val response = request("illiquids/save", draft.payload(), current)
        val check = IlliquidsCheck.fromWire(draft.scope, response)
        if (!draft.matchesReceipt(check)) invalidResponse()
        return check
    }

    private fun productStoreStatesRoute(store: String?): String {
        val storeQuery = store?.let { "&store_code=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
        return "sync/export&table=product_store_state&format=binary&fmt=2&compression=gzip$storeQuery"
    }

    public suspend fun storeStateCount(current: Session): Long {
        val response = request("sync/info", session = current)
        // The count is accepted as a number or a numeric string. Negative, missing or fractional
        // values such as "5.0" are rejected.
        return response.optJSONObject("product_store_state")
            ?.opt("count")
            ?.toString()
            ?.toLongOrNull()
            ?.takeIf { it >= 0L }
            ?: invalidResponse()
    }

    public suspend fun visibleNoSalesMetrics(current: Session): Set<String> =
        visibleProductFields(current, reportMetricFields + setOf("daily_sales", "report_buttons"))

    public suspend fun visibleCatalogMetrics(current: Session): Set<String> =
        visibleProductFields(
            current,
            CatalogStoreField.permissionKeys + catalogNoteFieldPermissions + "daily_sales",
        )

    // Пустой массив разрешений означает полный доступ; поле без ключа видно,
    // поле с ключом — только при значении true/1.
    private suspend fun visibleProductFields(current: Session, fields: Set<String>): Set<String> {
        val userId = URLEncoder.encode(current.profile.id, "UTF-8")
        val response = request("users/permissions/$userId", session = current)
        val permissions = response.opt("permissions")
        if (permissions is JSONArray && permissions.length() == 0) return fields
        // A non-empty array, a missing key or any other type is treated as a malformed response.
        if (permissions !is JSONObject) invalidResponse()
        // A LinkedHashSet keeps the visible fields in the caller's order.
        return fields.filterTo(LinkedHashSet()) { field ->
            !permissions.has(field) || permissions.opt(field) in listOf<Any>(true, 1, 1L)
        }
    }

    public suspend fun noSalesEditAccess(current: Session): Boolean {
        val response = request(
            route = "warehouse/list",
            session = current,
            maxResponseBytes = 8 * 1024 * 1024,
        )
        // Only a JSON boolean is accepted. A missing key or the string "true" is rejected.
        return response.opt("can_collect") as? Boolean ?: invalidResponse()
    }
}
