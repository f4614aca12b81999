/*
 * Downloads the sales snapshot to a temporary file in cacheDirectory and streams its rows. It sums
 * quantities per store–product position and day, but only for positions in checks and days in
 * recentDays. The earliest and latest sale date are tracked over every row, and the file is
 * deleted even when reading throws.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.BinaryRows
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

// The catalog generation is read before and after the download so a snapshot that changed meanwhile is rejected.
suspend fun readSalesDynamicsSales(api: AuthApi,session: Session,cacheDirectory: File,checks: List<SalesDynamicsCheck>,recentDays: List<String>,)=withContext(Dispatchers.IO){val file=File.createTempFile("sales-dynamics-",".binary",cacheDirectory);try{val before=api.catalogGeneration(session);if(before.importing)throw IOException("Sales snapshot is changing");api.downloadSalesDynamics(session,file);val after=api.catalogGeneration(session);if(after.importing||before.fileDate!=after.fileDate)throw IOException("Sales snapshot changed");
    // valid starts with the recent days, so those days skip the date check; first and last stay
    // null when the file has no rows.
    val wanted=checks.map{it.position}.toHashSet();val days=recentDays.toHashSet();val valid=days.toMutableSet();val sales=linkedMapOf<SalesDynamicsPosition,MutableMap<String,Double>>();var first:String?=null;var last:String?=null;val context=coroutineContext
    // valid.add is true only the first time a day appears, so each other date is checked once; min
    // and max compare the strings lexically.
    BinaryRows.read(FileInputStream(file)){row->context.ensureActive();val day=row["sale_date"]?.toString()?.take(10).orEmpty();if(valid.add(day)&&shiftedCulinaryDay(day,0)==null)throw IOException("Invalid sales date");first=first?.let{minOf(it,day)}?:day;last=last?.let{maxOf(it,day)}?:day
        // A missing, unparsable or non-finite quantity counts as 0.0, and repeated rows for one
        // position and day add up, for example 2.0 then 1.5 gives 3.5.
        if(day in days){val position=SalesDynamicsPosition(row["store_code"]?.toString().orEmpty(),row["product_id"]?.toString().orEmpty());if(position in wanted){val units=row["quantity"]?.toString()?.toDoubleOrNull()?.takeIf{it.isFinite()}?:0.0;val byDay=sales.getOrPut(position){linkedMapOf()};byDay[day]=(byDay[day]?:0.0)+units}}}
    SalesDynamicsSales(first,last,sales)}finally{file.delete()}}
