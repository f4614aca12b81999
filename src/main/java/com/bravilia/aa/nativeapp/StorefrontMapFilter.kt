/*
 * Names the four filter choices for the storefront map.
 */
package com.bravilia.aa.nativeapp

enum class StorefrontMapFilter {
    All,
    Attention,
    NoPhoto,
    Locked,
}
