/*
 * Names the two kinds of storefront history, Lists and Photos.
 */
package com.bravilia.aa.nativeapp

enum class StorefrontHistoryKind { Lists, Photos }
