package com.bravilia.aa.nativeapp

import android.app.Application

/**
 * The app process. It holds what outlives a single view model: the images shared into the app
 * until a note takes them.
 */
class ArtAnalyticsApplication : Application() {
    val noteImageStore = NoteImageStore()
}
