/*
 * Reads an optional non-negative decimal quantity from one field of a JSON row.
 */
package com.bravilia.aa.nativeapp

import java.math.BigDecimal
import org.json.JSONObject

data class CulinaryTrialWeightData(
    val quantity: BigDecimal?,
) {
    companion object {
        /**
         * Returns null when the field is absent. A field that is present but unparsable or
         * negative gives data with a null quantity.
         */
        fun read(row: JSONObject, field: String): CulinaryTrialWeightData? =
            if (row.has(field)) CulinaryTrialWeightData(parse(row.opt(field))) else null

        /**
         * Accepts numbers or numeric strings through toString; a negative such as -1 becomes null.
         */
        fun parse(value: Any?): BigDecimal? =
            value?.toString()
                ?.toBigDecimalOrNull()
                ?.takeIf { it.signum() >= 0 }
    }
}
