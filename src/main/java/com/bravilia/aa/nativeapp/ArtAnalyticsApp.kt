package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * The root composable: provides the settings and the organization's branding to every screen and
 * shows the screen for the model's current SessionScreen.
 */
@Composable
fun ArtAnalyticsApp(model: SessionViewModel, exitApp: () -> Unit) {
    val settings by model.settings.values.collectAsState()
    val screen by model.mutableScreen.collectAsState()
    // A signed-in account shows its own organization's branding; before sign-in, the locked one.
    val branding by (screen.accountHome?.session?.branding ?: model.signInBranding).collectAsState()
    CompositionLocalProvider(
        LocalMobileSettings provides settings,
        LocalOrganizationBranding provides branding,
    ) {
        MaterialTheme(colorScheme = if (artDarkTheme()) darkColorScheme() else lightColorScheme()) {
            Surface(Modifier.fillMaxSize()) {
                val insets = WindowInsets.safeDrawing.asPaddingValues()
                when (val current = screen) {
                    SessionScreen.Starting -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                    is SessionScreen.SignIn -> MobileSignInScreen(current, insets, branding, model::signIn)
                    is SessionScreen.Storefronts -> StorefrontsScreen(current, insets, model)
                    is SessionScreen.Home -> MobileHomeScreen(current, insets, model, exitApp)
                    // The other screens are routed here as their parts come into the build.
                    else -> Unit
                }
            }
        }
    }
}
