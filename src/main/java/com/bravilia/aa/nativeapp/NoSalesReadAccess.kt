/*
 * Lists the three read-access values: Assigned, Network and Denied.
 */
package com.bravilia.aa.nativeapp

enum class NoSalesReadAccess { Assigned, Network, Denied }
