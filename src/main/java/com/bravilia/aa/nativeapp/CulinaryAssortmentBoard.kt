/*
 * Parses an administration JSON payload into an immutable board of catalog dishes and selected
 * ids. decode reads the catalog and selected arrays, checks every id against the key pattern and
 * rejects duplicates. It then builds the board with the payload version; any malformed piece ends
 * in invalidCulinaryAdministration.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject

data class CulinaryAssortmentBoard(
    val version: Long,
    val selected: Set<String>,
    val dishes: List<CulinaryAssortmentDish>,
) {
    companion object {
        /**
         * Whole-string match of 1 to 64 letters, digits, underscores, dots, colons or hyphens, so
         * "a b" fails on the space.
         */
        private val key = Regex("[A-Za-z0-9_.:-]{1,64}")

        @Throws(AuthException::class)
        fun decode(data: JSONObject): CulinaryAssortmentBoard {
            data.adminDate()
            val catalog = data.optJSONArray("catalog") ?: invalidCulinaryAdministration()
            val selectedJson = data.optJSONArray("selected") ?: invalidCulinaryAdministration()
            val dishes = (0 until catalog.length()).map { index ->
                val item = catalog.optJSONObject(index) ?: invalidCulinaryAdministration()
                val id = item.culinaryText("product_id")
                if (id == null || !key.matches(id)) invalidCulinaryAdministration()
                // A missing name rejects the payload, while a null subgroup1 becomes an empty
                // string.
                CulinaryAssortmentDish(
                    id,
                    item.culinaryText("product_name") ?: invalidCulinaryAdministration(),
                    item.culinaryText("subgroup1").orEmpty(),
                )
            }
            // Non-string entries such as numbers fail the as? cast and reject the payload.
            val selected = (0 until selectedJson.length()).map { index ->
                val value = selectedJson.opt(index) as? String
                if (value == null || !key.matches(value)) invalidCulinaryAdministration()
                value
            }.toSet()
            // Duplicate dish ids or duplicate selections make the payload invalid
            if (dishes.map { it.id }.toSet().size != dishes.size ||
                selected.size != selectedJson.length()
            ) invalidCulinaryAdministration()
            return CulinaryAssortmentBoard(data.adminVersion(0L), selected, dishes)
        }
    }
}
