/*
 * Checks a server kitchen-plan JSON against the requested day and organization and turns it into
 * typed slots for each period, throwing IOException through invalidPlan on any mismatch or
 * malformed field. decode walks the KitchenPeriod entries in order. For each period it reads the
 * rows with their shipments and shipment history, then the preorders. While building the model
 * objects it also builds a JSONObject holding only the fields it accepted. That copy becomes the
 * cache string, in the same shape decode reads. The helpers below do the required-text, weight and
 * bounded-array checks; rows is a generic reader that decode does not call.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class KitchenPlan(val slots: Map<KitchenPeriod, KitchenSlot>, val weightChanges: Boolean, val canManageWeight: Boolean, val cache: String) {
    /**
     * True when at least one period is ready or has preorders; rows in a period that is not ready
     * do not count.
     */
    val hasPlan get() = slots.values.any { it.ready || it.preorders.isNotEmpty() }

    companion object {
        @Throws(JSONException::class)
        fun decode(data: JSONObject, day: String, organization: String, allowTrial: Boolean = false): KitchenPlan {
            val organizationCode = culinaryText(data, "org_code"); val date = culinaryText(data, "target_date")
            // A missing org_code passes, but the cache always records the requested organization.
            // Both flags need the JSON boolean true, and can_manage_weight only counts when
            // weight_changes is on.
            if (date != day || organizationCode != null && organizationCode != organization) invalidPlan(); val periods=data.optJSONObject("periods") ?: invalidPlan(); val weightChanges=data.opt("weight_changes") == true; val canManageWeight=weightChanges && data.opt("can_manage_weight") == true; val cachedPeriods=JSONObject(); val slots=linkedMapOf<KitchenPeriod, KitchenSlot>()
            for (period in KitchenPeriod.entries) {
                // Time is kept only in 24-hour HH:MM form: "07:30" passes, while "7:30" or "24:00"
                // become null instead of failing the plan.
                val node=periods.optJSONObject(period.wire) ?: invalidPlan(); val ready=node.opt("ready") as? Boolean ?: invalidPlan(); val time=culinaryText(node,"time")?.takeIf{it.matches(Regex("(?:[01][0-9]|2[0-3]):[0-5][0-9]"))}
                // More than 20000 rows rejects the whole plan; product ids must be unique within
                // one period.
                val rows=JSONArray(); val preorders=JSONArray(); val rowIds=mutableSetOf<String>(); val rowNodes=node.optJSONArray("rows") ?: invalidPlan(); if(rowNodes.length()>20000) invalidPlan()
                val dishes=ArrayList<KitchenDish>(rowNodes.length())
                for(index in 0 until rowNodes.length()){
                    // weight_base_kg falls back to the planned quantity. Any weight_locked value
                    // other than false, including absence, gives true. An approved change must
                    // have Approved status and propose exactly the planned weight; compareTo
                    // ignores scale, so 2.50 matches 2.5.
                    val item=rowNodes.optJSONObject(index) ?: invalidPlan(); val id=item.required("product_id"); if(!rowIds.add(id)) invalidPlan(); val name=culinaryText(item,"product_name") ?: id; val planned=item.weight(); val base=item.optionalWeight("weight_base_kg") ?: planned; val unlocked=item.opt("weight_locked") != false; val shipmentEdited=item.opt("shipment_edited") == true; val orderHistoryChanged=item.opt("order_history_changed") == true; val itemLock=item.optJSONObject("shipment_lock")?.let{KitchenShipmentLock(it.opt("locked") == true,culinaryText(it,"lock_at"))}; val weightChange=if(weightChanges) readWeightChange(item,day,id,period,"weight_change") else null; val approvedWeightChange=if(weightChanges) readWeightChange(item,day,id,period,"approved_weight_change") else null; if(approvedWeightChange != null && (approvedWeightChange.status != KitchenWeightStatus.Approved || approvedWeightChange.proposed.compareTo(planned) != 0)) invalidPlan()
                    val storeIds=mutableSetOf<String>(); val shipmentNodes=item.optJSONArray("shipments") ?: invalidPlan(); if(shipmentNodes.length()>1000) invalidPlan(); val shipmentCache=JSONArray(); val shipments=ArrayList<KitchenShipment>(shipmentNodes.length())
                    for(shipmentIndex in 0 until shipmentNodes.length()){
                        // Each store may appear once per row, and its quantity_kg may be null,
                        // unlike the row's own quantity.
                        val shipment=shipmentNodes.optJSONObject(shipmentIndex) ?: invalidPlan(); val store=shipment.required("store_code"); if(!storeIds.add(store)) invalidPlan(); val storeName=culinaryText(shipment,"store_name") ?: store; val quantity=shipment.optionalWeight("quantity_kg"); val history=ArrayList<KitchenShipmentChange>(); val historyCache=JSONArray()
                        // A missing or null history means no changes, but a present value that is
                        // not an array rejects the plan.
                        if(!shipment.isNull("history")){
                            val changes=shipment.optJSONArray("history") ?: invalidPlan(); if(changes.length()>1000) invalidPlan()
                            for(changeIndex in 0 until changes.length()){
                                // A missing actor name is stored as an empty string; the new value
                                // comes from the required quantity_kg.
                                val change=changes.optJSONObject(changeIndex) ?: invalidPlan(); val actor=culinaryText(change,"actor_name") ?: ""; val at=culinaryText(change,"changed_at"); val previous=change.optionalWeight("previous_kg"); val changedQuantity=change.weight(); history.add(KitchenShipmentChange(actor,at,previous,changedQuantity)); historyCache.put(JSONObject().put("actor_name",actor).put("changed_at",at).put("previous_kg",previous).put("quantity_kg",changedQuantity))
                            }
                        }
                        shipmentCache.put(JSONObject().put("store_code",store).put("store_name",storeName).put("quantity_kg",quantity).put("history",historyCache)); shipments.add(KitchenShipment(store,storeName,quantity,history))
                    }
                    // Shadow data is read only when allowTrial is set; the store map keeps key
                    // order and holds parse's nullable results.
                    val shadowPlan=if(allowTrial) CulinaryTrialWeightData.read(item,"shadow_plan_kg") else null; val shadowStoreNodes=if(allowTrial) item.optJSONObject("shadow_store_shipments") else null; val shadowStores=shadowStoreNodes?.let{nodes-> linkedMapOf<String,BigDecimal?>().also{nodes.keys().asSequence().forEach{key->it[key]=CulinaryTrialWeightData.parse(nodes.opt(key))}}}
                    // JSONObject.put drops keys whose value is null, so an absent lock or change
                    // stays absent in the cache, and decode reads that the same way.
                    val row=JSONObject().put("product_id",id).put("product_name",name).put("quantity_kg",planned).put("weight_base_kg",base).put("order_history_changed",orderHistoryChanged).put("shipments",shipmentCache).put("weight_locked",unlocked).put("shipment_edited",shipmentEdited).put("shipment_lock",itemLock?.let{JSONObject().put("locked",it.locked).put("lock_at",it.deadline)}).put("weight_change",weightChange?.cache()).put("approved_weight_change",approvedWeightChange?.cache())
                    // A null shadow quantity is written as explicit JSON null; the shadow store
                    // object is copied raw.
                    if(shadowPlan!=null) row.put("shadow_plan_kg",shadowPlan.quantity ?: JSONObject.NULL); if(shadowStoreNodes!=null) row.put("shadow_store_shipments",shadowStoreNodes); rows.put(row)
                    dishes.add(KitchenDish(id,name,planned,base,shipments,shipmentEdited,itemLock,unlocked,weightChange,approvedWeightChange,orderHistoryChanged,shadowPlan,shadowStores))
                }
                // Preorders have the same 20000 limit, but unlike rows they may repeat a product
                // id.
                val preorderNodes=node.optJSONArray("preorders") ?: invalidPlan(); if(preorderNodes.length()>20000) invalidPlan(); val orders=ArrayList<KitchenOrder>(preorderNodes.length())
                for(index in 0 until preorderNodes.length()){
                    val order=preorderNodes.optJSONObject(index) ?: invalidPlan(); val id=order.required("product_id"); val name=culinaryText(order,"product_name") ?: id; val store=order.required("store_code"); val quantity=order.weight(); val note=culinaryText(order,"note")
                    preorders.put(JSONObject().put("product_id",id).put("product_name",name).put("store_code",store).put("quantity_kg",quantity).put("note",note)); orders.add(KitchenOrder(id,name,store,quantity,note))
                }
                // The cache entry and the slot are built together, so the cache only ever holds
                // data that passed validation.
                cachedPeriods.put(period.wire, JSONObject().put("ready",ready).put("rows",rows).put("preorders",preorders).put("time",time)); slots[period]=KitchenSlot(ready,dishes,orders,time)
            }
            // The cache holds the validated plan re-encoded in the same wire format.
            return KitchenPlan(slots,weightChanges,canManageWeight,JSONObject().put("target_date",day).put("org_code",organization).put("periods",cachedPeriods).put("weight_changes",weightChanges).put("can_manage_weight",canManageWeight).toString())
        }

        /**
         * The decoded change must name this row's product and period, so it cannot attach to
         * another row.
         */
        private fun readWeightChange(item: JSONObject, day: String, product: String, period: KitchenPeriod, key: String): KitchenWeightChange? =
            item.optJSONObject(key)?.let { KitchenWeightChange.decode(it, day).also { change -> if (change.product != product || change.period != period) invalidPlan() } }
    }
}

/**
 * The Nothing return type lets every check use it after ?: or inside if.
 */
internal fun invalidPlan(): Nothing = throw IOException("Kitchen data does not match the requested plan")

internal fun JSONObject.required(name: String) = culinaryText(this, name) ?: invalidPlan()

/**
 * Always reads the fixed quantity_kg key; a null from culinaryStock rejects the plan.
 */
internal fun JSONObject.weight(): BigDecimal = culinaryStock(this, "quantity_kg") ?: invalidPlan()

/**
 * An absent or JSON-null value is allowed, while a present value that culinaryStock cannot read
 * rejects the plan.
 */
internal fun JSONObject.optionalWeight(name: String): BigDecimal? {
    if (isNull(name)) return null
    return culinaryStock(this, name) ?: invalidPlan()
}

/**
 * Rejects an absent array, a length over limit, or any entry that is not an object; entries are
 * parsed eagerly in index order.
 */
fun <T> JSONObject.rows(name: String, limit: Int, parse: (JSONObject) -> T): List<T> {
    val array: JSONArray = optJSONArray(name) ?: invalidPlan()
    if (array.length() > limit) invalidPlan()
    return List(array.length()) { index ->
        parse(array.optJSONObject(index) ?: invalidPlan())
    }
}
