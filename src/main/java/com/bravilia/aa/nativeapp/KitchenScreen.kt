/*
 * Renders the kitchen screen for a session, with a top bar for back navigation and day stepping
 * above a body chosen from the session's culinary access state. The system back gesture and the
 * back icon both call model.closeKitchen. While the screen is at least RESUMED,
 * model.keepKitchenUpdated runs. The body shows the venue pager only to a signed-in kitchen
 * viewer. Once access is resolved, anyone else sees an explanatory empty state, and until then a
 * spinner shows.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KitchenScreen(
    screen: SessionScreen.Kitchen,
    insets: PaddingValues,
    model: SessionViewModel
) {
    BackHandler(onBack = model::closeKitchen)
    val c = kitchenColors(artDarkTheme())
    val access by screen.home.session.culinaryAccess.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner and model, so a new owner or model restarts the effect.
    // repeatOnLifecycle cancels the block when the screen leaves RESUMED and runs
    // keepKitchenUpdated again on each return.
    LaunchedEffect(lifecycleOwner, model) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            model.keepKitchenUpdated()
        }
    }
    // Neighbouring days are recomputed on every composition from screen.day. The arrow buttons
    // send them through stepKitchenDay, while a direct date pick goes through chooseKitchenDay.
    val previousDay = shiftedCulinaryDay(screen.day, -1)
    val nextDay = shiftedCulinaryDay(screen.day, 1)
    // Every text below inherits storefrontFont with zero letter spacing, unless it overrides the
    // style.
    CompositionLocalProvider(LocalTextStyle provides TextStyle(fontFamily = storefrontFont, letterSpacing = 0.sp)) {
        Column(Modifier.fillMaxSize().padding(insets)) {
            Column(Modifier.fillMaxSize()) {
                // When screen.area is null, the title still shows "Venue · " followed by an empty
                // label.
                CenterAlignedTopAppBar(
                    title = { Text("Venue · ${screen.area?.label.orEmpty()}", fontWeight = FontWeight.Bold) },
                    navigationIcon = { IconButton(onClick = model::closeKitchen) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
                    actions = {
                        DateSteppers(
                            day = screen.day,
                            previousLabel = "Previous service day",
                            nextLabel = "Next service day",
                            onChoose = model::chooseKitchenDay,
                            tint = c.accent,
                            onPrevious = { model.stepKitchenDay(previousDay) },
                            onNext = { model.stepKitchenDay(nextDay) }
                        )
                    }
                )
                HorizontalDivider()
                // weight(1f) gives the body all the height left under the bar and divider.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // Reads the delegated state once, so every branch below tests the same
                    // snapshot.
                    val state = access
                    // Branch order matters. A signed-in viewer gets the pager even before access
                    // is resolved. The signed-out check comes before the viewer check, so a
                    // resolved signed-out account sees the sign-in message rather than the
                    // no-access one.
                    when {
                        state.signedIn && state.isKitchenViewer -> KitchenVenuePager(screen, model, c)
                        state.resolved && !state.signedIn -> {
                            AppEmpty(
                                "🍽️",
                                "Sign in to manage orders",
                                "The authoritative culinary access goods are not present; venue order management stays withheld until an allowed account is identified.",
                                padded = true
                            )
                        }
                        state.resolved && !state.isKitchenViewer -> {
                            AppEmpty(
                                "🔒",
                                "No venue access",
                                "This account has not been granted kitchen access for the canonical one-venue page.",
                                padded = true
                            )
                        }
                        // This branch and the fallback show the same centred spinner, covering
                        // loading and unresolved access alike.
                        state.isKitchenViewer && screen.loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
                        else -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
                    }
                }
            }
        }
    }
}
