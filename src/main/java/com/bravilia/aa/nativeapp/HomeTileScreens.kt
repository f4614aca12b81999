package com.bravilia.aa.nativeapp

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// Home tiles whose screens load through their areas' loaders (loadCulinary, refreshManagedUsers):
// in the build with those loaders.

fun SessionViewModel.openCulinary() {
    val view = openFromHome { home ->
        SessionScreen.Culinary(home, day = culinaryDay(), store = home.session.profile.storeCode, loading = true)
    } ?: return
    loadCulinary(view)
}

fun SessionViewModel.openManagedUsers() {
    val loading = openFromHome { SessionScreen.ManagedUsers(it, loading = true) } ?: return
    viewModelScope.launch { refreshManagedUsers(loading) }
}
