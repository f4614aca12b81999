/*
 * Parses preorder due times and picks the first day open for preorders, using non-lenient
 * formatters fixed to Moscow time.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Matches a database time that carries no zone.
 */
private val preorderUtcDatabaseTime=Regex("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}")

internal fun culinaryPreorderDue(
    value:String,
    parser:NoSalesTimestampParser=NoSalesTimestampParser(),
):Date?=(
    if(preorderUtcDatabaseTime.matches(value))value+"Z" else value
).let(parser::instant)
    ?.let { Date(it/1_000) }

internal fun firstCulinaryPreorderDay(now:Date=Date()):String{
    val today=culinaryDay(now)
    // The hour is taken in Moscow time, so at 08:59 this gives today and at 09:00 the next day.
    val hour=preorderDateFormat("HH").format(now).toInt()
    // From 09:00 on, preorders start with the next day.
    return if(hour<9)today else shiftedCulinaryDay(today,1)?:today
}

/**
 * Each call builds a new formatter.
 */
internal fun preorderDateFormat(pattern:String)=SimpleDateFormat(
    pattern,Locale.ROOT,
).apply {
    timeZone=TimeZone.getTimeZone("Europe/Moscow")
    isLenient=false
}

internal fun invalidPreorderBoard():Nothing=throw IOException(
    "Culinary preorders do not match the requested schedule",
)
