/*
 * Gives a no-argument function that returns the activity's default ViewModel factory, reading the
 * property again on each invoke.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class DefaultViewModelFactoryProvider(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
