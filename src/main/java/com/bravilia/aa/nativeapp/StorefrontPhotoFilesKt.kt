/*
 * Declares storefrontPhotoLimit as 5 in a facade class named StorefrontPhotoFilesKt.
 */
@file:JvmName("StorefrontPhotoFilesKt")

package com.bravilia.aa.nativeapp

const val storefrontPhotoLimit = 5
