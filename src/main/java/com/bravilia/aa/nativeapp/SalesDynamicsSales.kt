package com.bravilia.aa.nativeapp

/**
 * Earliest and latest day seen, null if none, plus daily unit totals per position.
 */
data class SalesDynamicsSales(val first:String?,val last:String?,val byPosition:Map<SalesDynamicsPosition,Map<String,Double>>)
