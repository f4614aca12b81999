/*
 * Names the five outcomes a culinary read can report.
 */
package com.bravilia.aa.nativeapp

enum class CulinaryReadResult {
    Updated,
    Unavailable,
    InvalidResponse,
    RateLimited,
    AccessDenied,
}
