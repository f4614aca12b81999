/*
 * Renders the signed-in home screen in Compose: a gradient profile header with greeting, avatar
 * and sync status, then weather and update-history rows, an optional app-update banner, and a
 * two-column grid of feature tiles chosen from the profile's permissions and screen flags. Data
 * comes from SessionViewModel flows collected with lifecycle awareness. Each value is shown only
 * when its session is the very same instance as the current one, so state left over from an
 * earlier session is ignored. Installing an update runs through private helpers: a click
 * downloads, installs, or first opens the install-permission screen, and the result of that screen
 * re-enters the install path. Two lifecycle effects quietly refresh store and admin data each time
 * the screen resumes.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.style.TextAlign
import androidx.annotation.StringRes

/**
 * Icon codepoint for the warehouse tile. It is drawn through ReportGlyph, the same way as the
 * other tiles' inline glyphs.
 */
private const val WarehouseTileGlyph = '\uF61C'

/**
 * Entry composable for the home screen. The insets are applied as padding inside the background,
 * so the background also fills the area behind the system bars. exitApp is reached only through
 * the platform exit dialog.
 */
@Composable
fun MobileHomeScreen(
  screen: SessionScreen.Home,
  insets: PaddingValues,
  model: SessionViewModel,
  exitApp: () -> Unit,
) {
  val session = screen.session
  val profile = session.profile
  val darkTheme = artDarkTheme()
  // rememberSaveable keeps the dialog's open flag across configuration changes, so a rotation does
  // not close a pending confirmation.
  val confirmExit = rememberSaveable { mutableStateOf(false) }
  // Back is intercepted only for platform-root profiles, and only while the screen is not busy.
  // For every other case the press goes to whatever handler sits below.
  BackHandler(enabled = profile.isPlatformRoot && !screen.isBusy) { confirmExit.value = true }
  // Both conditions must hold. A stale true flag therefore shows nothing if the profile is not a
  // platform root.
  if (profile.isPlatformRoot && confirmExit.value) {
    PlatformHomeExitDialog(
      dark = darkTheme,
      onClose = { confirmExit.value = false },
      onExit = {
        confirmExit.value = false
        exitApp()
      },
    )
  }
  // Resolved here because stringResource is composable and cannot be called inside the
  // non-composable semantics block below.
  val homeDescription = stringResource(R.string.home)
  // Read only for manageSettings, which decides whether the culinary tile gets its administration
  // button.
  val culinaryAccess by session.culinaryAccess.collectAsStateWithLifecycle()
  val kitchenHome by model.kitchenHome.collectAsStateWithLifecycle()
  val managedUserActivity by model.managedUserActivity.collectAsStateWithLifecycle()
  // Keeps the update state only when it belongs to this exact session object (reference equality),
  // has a target, and the screen is online. Otherwise the result is null: no banner appears, the
  // tile grid stays visible, and the install helpers return early.
  val pendingUpdate = model.appUpdate.collectAsStateWithLifecycle().value
    .takeIf {
      it.session === session &&
        it.target != null &&
        !screen.offline
    }
  val context = LocalContext.current
  // The owner's Lifecycle is used both as an effect key and as the receiver for repeatOnLifecycle.
  val lifecycleOwner = LocalLifecycleOwner.current
  val lifecycleScope = lifecycleOwner.lifecycle
  // The conditions are read once when the effect starts. Offline and busy are therefore keys: when
  // either changes, the effect restarts and checks them again. canSearch comes from the session's
  // profile, which is covered by the session key.
  LaunchedEffect(lifecycleScope, session, screen.offline, screen.isBusy) {
    if (!screen.offline && !screen.isBusy && profile.canSearch) {
      // Suspends until RESUMED, runs the block, cancels it when the screen pauses, and runs it
      // again on every later resume. Each return to the home screen therefore triggers a fresh
      // quiet refresh.
      lifecycleScope.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        model.refreshStoreCatalogQuietly(screen.session)
      }
    }
  }
  // Not keyed on isBusy, unlike the effect above: this refresh keeps running while the screen is
  // busy and stops only when offline.
  LaunchedEffect(lifecycleScope, session, screen.offline) {
    if (!screen.offline) {
      lifecycleScope.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        model.refreshLauncherAdminAccessQuietly(screen.session)
      }
    }
  }
  // Any result other than RESULT_OK from the installer, cancellation included, is reported as an
  // incomplete install.
  val installResultLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
    onInstallResult(model, screen, result)
  }
  // Captures this composition's pendingUpdate. A later recomposition builds a new lambda with the
  // newer state.
  val installUpdate = {
    startInstall(pendingUpdate, context, model, screen, installResultLauncher)
  }
  // The settings screen's result code is passed along, but onInstallPermissionResult decides only
  // from the current install permission.
  val unknownSourcesResultLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
    onInstallPermissionResult(context, installUpdate, model, screen, it)
  }
  // Main action of the update banner. Depending on state it downloads, installs, or asks for the
  // install permission.
  val updateAction = {
    onInstallClick(pendingUpdate, model, screen, context, installUpdate, unknownSourcesResultLauncher)
  }
  // Despite the name, this opens the update target in an external viewer. It is passed to the
  // banner as its browser-download action.
  val postponeUpdate = {
    openUpdateTarget(
      pendingUpdate,
      context,
      model,
      screen,
    )
  }
  // List order becomes grid order, filled row by row, two per row. The first matching tile takes
  // the top-left slot.
  val tiles = buildList<HomeTile> {
    // A platform root gets the organizations tile first and, further down, no culinary or kitchen
    // tiles.
    if (profile.isPlatformRoot) {
      add(
        HomeTile(
          titleRes = R.string.platform_organizations,
          iconGlyph = '\uF8B5',
          lightBackground = Color(0xFF6366F1),
          darkBackground = Color(0xFF4F46E5),
          onClick = model::openPlatformOrganizations,
        ),
      )
    }
    if (profile.canOpenAnalytics) {
      // Green only when online and either analytics are current or a catalog sync time exists.
      // Offline always gives red, even with current analytics.
      val analyticsAvailable = !screen.offline &&
        (screen.analyticsStatus.kind == NoSalesAnalyticsKind.Current || screen.catalogSyncTime != null)
      add(
        HomeTile(
          titleRes = R.string.analytics,
          iconGlyph = '\uF5C6',
          lightBackground = Color(if (analyticsAvailable) 0xFF34D399 else 0xFFEF4444),
          darkBackground = Color(if (analyticsAvailable) 0xFF16A34A else 0xFFDC2626),
          onClick = model::openAnalytics,
        ),
      )
    }
    // Added only for profiles allowed into the warehouse.
    if (profile.canOpenWarehouse) {
      add(
        HomeTile(
          titleRes = R.string.warehouse,
          iconGlyph = WarehouseTileGlyph,
          lightBackground = Color(0xFFFF9F0A),
          darkBackground = Color(0xFFE8880A),
          onClick = model::openWarehouse,
        ),
      )
    }
    // Every profile that is not a platform root gets both culinary and kitchen.
    if (!profile.isPlatformRoot) {
      // onTitleLongClick is set only for profiles that may manage culinary settings. HomeMenuTile
      // turns it into a separate top-end button, not a long press, and null hides that button.
      add(
        HomeTile(
          titleRes = R.string.culinary,
          iconGlyph = '\uF673',
          lightBackground = Color(0xFFFF8754),
          darkBackground = Color(0xFFE86424),
          onClick = model::openCulinary,
          onTitleLongClick = if (culinaryAccess.manageSettings) model::openCulinaryAdministration else null,
        ),
      )
      // When the kitchen state belongs to another session, an empty KitchenHomeState is used
      // instead. The badge is therefore never null for this tile: the times block always renders,
      // and the bell appears only if its pending count is above zero.
      add(
        HomeTile(
          titleRes = R.string.kitchen,
          iconGlyph = '\uF638',
          lightBackground = Color(0xFF218F73),
          darkBackground = Color(0xFF13634F),
          onClick = model::openKitchen,
          kitchenBadge = kitchenHome.takeIf { it.session === session } ?: KitchenHomeState(),
        ),
      )
    }
    // Availability is asked of the model on every recomposition, not taken from a collected flow.
    if (model.messengerAvailable(screen.session)) {
      add(
        HomeTile(
          titleRes = R.string.messenger,
          iconGlyph = '\uF8BD',
          lightBackground = Color(0xFF0A84FF),
          darkBackground = Color(0xFF006EE8),
          onClick = model::openMessenger,
        ),
      )
    }
    if (model.notesAvailable(screen.session)) {
      add(
        HomeTile(
          titleRes = R.string.photo_send_notes,
          iconGlyph = '\uF639',
          lightBackground = Color(0xFFFBBF24),
          darkBackground = Color(0xFFF59E0B),
          onClick = model::openNotes,
        ),
      )
    }
    // Organization roots with search rights get search, but not store tasks.
    if (profile.canSearch && !profile.isOrganizationRoot) {
      add(
        HomeTile(
          titleRes = R.string.store_tasks,
          iconGlyph = '\uF8C3',
          lightBackground = Color(0xFFD97706),
          darkBackground = Color(0xFFB45309),
          onClick = model::openStoreTasks,
        ),
      )
    }
    if (profile.canSearch) {
      add(
        HomeTile(
          titleRes = R.string.search,
          iconGlyph = '\uF4A5',
          lightBackground = Color(0xFF30D158),
          darkBackground = Color(0xFF25BA49),
          onClick = model::openSearch,
        ),
      )
    }
    // Added unconditionally, so the grid always has at least one tile.
    add(
      HomeTile(
        titleRes = R.string.home_instruction,
        iconGlyph = '\uF3E8',
        lightBackground = Color(0xFF32ADE6),
        darkBackground = Color(0xFF1E98D0),
        onClick = model::openInstruction,
      ),
    )
    if (screen.archiveAllowed) {
      add(
        HomeTile(
          titleRes = R.string.archive,
          iconGlyph = '\uF4E2',
          lightBackground = Color(0xFFBF5AF2),
          darkBackground = Color(0xFFA844DC),
          onClick = model::openArchive,
        ),
      )
    }
    if (screen.usersAllowed) {
      // Activity from another session, or none at all, becomes null.
      val visibleManagedUserActivity = managedUserActivity.takeIf { it?.session === screen.session }
      // The pair itself is always non-null, so the counts column always appears on this tile. With
      // no matching activity both halves are null and show as placeholders.
      add(
        HomeTile(
          titleRes = R.string.managed_users,
          iconGlyph = '\uF741',
          lightBackground = Color(0xFF6E6CF0),
          darkBackground = Color(0xFF5856D6),
          onClick = model::openManagedUsers,
          managedUserActivity = visibleManagedUserActivity?.online?.size to visibleManagedUserActivity?.total,
        ),
      )
    }
    // adminFlag is compared to true, so null and false both leave out the two administration
    // tiles.
    if (profile.adminFlag == true) {
      add(
        HomeTile(
          titleRes = R.string.maintenance_administration,
          iconGlyph = '\uF7D1',
          lightBackground = Color(0xFFFF453A),
          darkBackground = Color(0xFFE83530),
          onClick = model::openMaintenanceAdministration,
        ),
      )
      add(
        HomeTile(
          titleRes = R.string.emergency_administration,
          iconGlyph = '\uF661',
          lightBackground = Color(0xFFFF6B00),
          darkBackground = Color(0xFFE85C00),
          onClick = model::openEmergencyAdministration,
        ),
      )
    }
  }
  // Modifier order matters here. The background comes before the inset padding so it covers the
  // system bars. Scrolling sits inside the insets. The inner padding follows the scroll, so it
  // scrolls with the content and leaves 48dp of space at the bottom.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(mobileHomeBackground(darkTheme))
      .padding(insets)
      .semantics { contentDescription = homeDescription }
      .verticalScroll(rememberScrollState())
      .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 48.dp),
    verticalArrangement = Arrangement.spacedBy(14.dp),
  ) {
    // The header gets storefrontFont with zero letter spacing through the ambient text style.
    ProvideTextStyle(TextStyle(fontFamily = storefrontFont, letterSpacing = 0.sp)) {
      HomeProfileSection(screen, darkTheme, model)
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
      // Current weather is hidden while the screen is busy.
      WeatherHomeSummary(model = model, showCurrentWeather = !screen.isBusy)
      UpdateHistoryTile(
        dark = darkTheme,
        enabled = !screen.isBusy,
        open = model::openUpdateHistory,
      )
    }
    // The message is a string resource id, shown in the theme's error color.
    screen.message?.let {
      Text(
        text = stringResource(it),
        color = MaterialTheme.colorScheme.error,
      )
    }
    if (pendingUpdate != null) {
      HomeAppUpdateBanner(
        state = pendingUpdate,
        dark = darkTheme,
        action = updateAction,
        browserDownload = postponeUpdate,
      )
    }
    // The tile grid is hidden while a stable-channel or a required update is pending.
    if (pendingUpdate?.target?.channel != AppUpdateChannel.Stable && pendingUpdate?.target?.required != true) {
      // With no pending update, both checks above pass because null differs from Stable and from
      // true, so the grid shows. A non-stable, non-required update keeps it visible.
      Column(
        modifier = Modifier.padding(top = 2.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
      ) {
        // chunked(2) splits, for example, five tiles into rows of 2, 2 and 1.
        tiles.chunked(2).forEach { rowTiles ->
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
          ) {
            rowTiles.forEach { tile ->
              HomeMenuTile(
                tile = tile,
                dark = darkTheme,
                enabled = !screen.isBusy,
                modifier = Modifier.weight(1f),
              )
            }
            // An empty weighted Box fills the second slot, so a lone last tile keeps half the
            // width instead of stretching across the row.
            if (rowTiles.size == 1) {
              Box(modifier = Modifier.weight(1f))
            }
          }
        }
      }
    }
    // The footer prefers the branding chain title, then the branding app name, then the session's
    // organization name.
    if (!profile.isPlatformRoot) {
      val organizationBranding = LocalOrganizationBranding.current
      Text(
        text = organizationBranding?.chainTitle
          ?: organizationBranding?.appName
          ?: screen.session.organizationName,
        color = Color(if (darkTheme) 0xFFAEAEB2 else 0xFF5C5C66),
        fontSize = 14.sp,
      )
      // The store code is always shown when present. The store title is shown above it only when
      // it is non-null and differs from the code, so the same text never appears twice.
      profile.storeCode?.let { storeCode ->
        screen.storeTitle.takeIf { it != storeCode }?.let {
          Text(text = it)
        }
        Text(text = storeCode)
      }
    }
  }
}

/**
 * Pure black in dark theme and a light grey otherwise. The header and tiles are drawn on top of
 * this.
 */
fun mobileHomeBackground(darkTheme: Boolean): Color {
  return if (darkTheme) Color.Black else Color(0xFFF2F2F7)
}

// Hides the shown state first, then runs the action.
private fun closeAndInvoke(action: () -> Unit, shown: MutableState<Boolean>) {
    shown.value = false
    action()
}

/**
 * A successful result reports nothing here, because startInstall already cleared the message
 * before launching.
 */
private fun onInstallResult(model: SessionViewModel, home: SessionScreen.Home, result: ActivityResult) {
    if (result.resultCode != Activity.RESULT_OK) {
        model.reportAppUpdateInstallResult(home.session, R.string.app_update_install_incomplete)
    }
}

private fun startInstall(
    state: AppUpdateState?,
    context: Context,
    model: SessionViewModel,
    home: SessionScreen.Home,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    // Returns without a report when no downloaded file exists yet. onInstallClick sends that case
    // to the download path instead.
    val file = state?.file ?: return
    try {
        // The intent is built first. If building it throws, the clearing report below never runs,
        // and the matching catch sets the message.
        val intent = context.appUpdateInstallIntent(file)
        // Passing null clears any earlier install message before the installer opens.
        model.reportAppUpdateInstallResult(home.session, null)
        launcher.launch(intent)
    } catch (_: AppUpdateStorageException) {
                    model.reportAppUpdateInstallResult(home.session, R.string.app_update_storage)
    } catch (_: ActivityNotFoundException) {
                    model.reportAppUpdateInstallResult(home.session, R.string.app_update_install_incomplete)
    } catch (_: SecurityException) {
                    model.reportAppUpdateInstallResult(home.session, R.string.app_update_permission)
    } catch (_: IllegalArgumentException) {
                    // Only this failure passes the extra true argument to the report.
                    model.reportAppUpdateInstallResult(
                        home.session,
                        R.string.app_update_failed,
                        true,
                    )
    }
}

/**
 * The ActivityResult is not read. After returning from settings, the choice depends only on
 * whether installing is now allowed: if so, the install starts; if not, a permission message is
 * reported.
 */
private fun onInstallPermissionResult(
    context: Context,
    onGranted: () -> Unit,
    model: SessionViewModel,
    home: SessionScreen.Home,
    result: ActivityResult,
) {
                if (context.canInstallAppUpdate()) {
                    onGranted()
                } else {
                    model.reportAppUpdateInstallResult(
                        home.session,
                        R.string.app_update_permission,
                    )
                }
}

/**
 * Three-way decision. With no file, the update is downloaded. With the file and the permission,
 * the install starts. Otherwise the permission screen opens through the launcher, whose result
 * runs onInstallPermissionResult. For example: the first tap downloads, and a later tap without
 * permission opens settings; once permission is granted and the user returns, the install runs.
 */
private fun onInstallClick(
    state: AppUpdateState?,
    model: SessionViewModel,
    home: SessionScreen.Home,
    context: Context,
    onReady: () -> Unit,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
                if (state?.file == null) {
                    model.downloadAppUpdate(home.session)
                } else if (context.canInstallAppUpdate()) {
                    onReady()
                } else {
                    // Failure to open the permission screen, whether no matching activity or a
                    // security refusal, gives the same permission message.
                    try {
                        launcher.launch(
                            context.appUpdatePermissionIntent(),
                        )
                    } catch (_: ActivityNotFoundException) {
                        model.reportAppUpdateInstallResult(
                            home.session,
                            R.string.app_update_permission,
                        )
                    } catch (_: SecurityException) {
                        model.reportAppUpdateInstallResult(
                            home.session,
                            R.string.app_update_permission,
                        )
                    }
                }
}

/**
 * Opens the update's path on the fixed origin in a viewing app. Without a target it does nothing.
 */
private fun openUpdateTarget(
    state: AppUpdateState?,
    context: Context,
    model: SessionViewModel,
    home: SessionScreen.Home,
) {
                val target = state?.target ?: return
                // trimEnd drops any trailing slashes from the origin, so a path that starts with a
                // slash is joined with exactly one separator.
                val origin = "https://app-updates.example".trimEnd('/')
                val url = Uri.parse("$origin${target.path}")
                try {
                    // ACTION_VIEW resolves to whatever app handles the URL. If none exists, the
                    // browser-unavailable message is reported.
                    context.startActivity(Intent(Intent.ACTION_VIEW, url))
                } catch (_: ActivityNotFoundException) {
                    model.reportAppUpdateInstallResult(
                        home.session,
                        R.string.app_update_browser_unavailable,
                    )
                }
}

// The header's settings, reconnect and sync buttons.
private fun homeScreenAction1(model: SessionViewModel): () -> Unit = OpenSettingsAction(model)

private fun homeScreenAction2(model: SessionViewModel): () -> Unit = RetryConnectionAction(model)

private fun homeScreenAction3(model: SessionViewModel): () -> Unit = SyncCatalogFromHomeAction(model)

/**
 * The three header actions are remembered per model, so the same objects reach the clickable
 * modifiers on every recomposition.
 */
@Composable
private fun HomeProfileSection(home: SessionScreen.Home, dark: Boolean, model: SessionViewModel) {
    val firstAction = remember(model) { homeScreenAction1(model) }
    val secondAction = remember(model) { homeScreenAction2(model) }
    val thirdAction = remember(model) { homeScreenAction3(model) }
    HomeProfile(
        home,
        dark,
        model,
        firstAction,
        secondAction,
        thirdAction,
    )
}

/**
 * dismissOnClickOutside is false, so only a back press (onDismissRequest) or a button closes it.
 * With usePlatformDefaultWidth off, the content's own fixed width applies.
 */
@Composable
private fun PlatformHomeExitDialog(
    dark: Boolean,
    onClose: () -> Unit,
    onExit: () -> Unit,
) {
    val borderColor = if (dark) Color.White.copy(alpha = 0.16f) else Color.Black.copy(alpha = 0.16f)
    val surfaceColor = if (dark) Color(0xFF252527) else Color(0xFFECECEF)
    val textColor = if (dark) Color.White else Color.Black
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The sign-out button is wired to onExit, which clears the flag and exits the app. The
        // stay button only clears the flag.
        PlatformHomeExitDialogContent(
            containerColor = surfaceColor,
            dividerColor = borderColor,
            textColor = textColor,
            onSignOut = onExit,
            onStay = onClose,
            isDark = dark,
        )
    }
}

/**
 * Builds the header card. Its colours come from the user's accent setting or organization
 * branding. It also shows the avatar or initials, a time-based greeting, the name and role badge,
 * the settings button, and, for profiles that can search or when offline, a status strip with a
 * sync or reconnect button.
 */
@Composable
private fun HomeProfile(
    screen: SessionScreen.Home,
    dark: Boolean,
    model: SessionViewModel,
    settings: () -> Unit,
    reconnect: () -> Unit,
    sync: () -> Unit
) {
    val profile = screen.session.profile
    val branding = LocalOrganizationBranding.current
    // Matches the user's accent setting against mobileAccents. The id "blue" is excluded, so
    // choosing it falls through to branding or the default colour.
    val themeAccent = mobileAccents.firstOrNull {
        it.id == LocalMobileSettings.current["appearance_accent"] && it.id != "blue"
    }
    // Priority is the accent setting, then the branding primary colour (moved 18% toward white in
    // dark theme), then a built-in blue pair.
    val highlight = when {
        themeAccent != null -> Color(themeAccent.color)
        branding?.primary != null -> Color(branding.primary).let {
            if (dark) mixHomeColor(it, Color.White, 0.18f) else it
        }
        else -> if (dark) Color(0xFF5B7CF0) else Color(0xFF2B54C7)
    }
    // The branding accent, moved 14% toward white in dark theme. It is dropped when it equals the
    // highlight, so the simple two-colour gradient is used instead.
    val companyBase = branding?.accent
        ?.let { accent ->
            if (dark) mixHomeColor(Color(accent), Color.White, 0.14f) else Color(accent)
        }
        ?.takeIf { it != highlight }
    // In dark theme the top colour is moved 34% toward black.
    val topColor = if (dark) mixHomeColor(highlight, Color.Black, 0.34f) else highlight
    // With a company colour, the bottom uses it, darkened 34% in dark theme. Without one, it is
    // the highlight darkened 52% in dark theme or 20% in light.
    val bottomColor = if (companyBase != null) {
        if (dark) mixHomeColor(companyBase, Color.Black, 0.34f) else companyBase
    } else {
        mixHomeColor(highlight, Color.Black, if (dark) 0.52f else 0.20f)
    }
    val shape = RoundedCornerShape(24.dp)
    val translucent = Color.White.copy(alpha = if (dark) 0.13f else 0.17f)
    val translucentBorder = Color.White.copy(alpha = 0.20f)
    val softText = Color.White.copy(alpha = 0.74f)
    val settingsLabel = stringResource(R.string.mobile_settings)
    // Trims the name, splits on runs of whitespace, and takes the first letter of up to two words:
    // "ab  cd ef" gives "AC". An empty name splits to one empty word, which has no first letter,
    // so the result is "?".
    val initials = profile.fullName.trim()
        .split("\\s+".toRegex())
        .take(2)
        .mapNotNull { it.firstOrNull() }
        .joinToString("")
        .uppercase()
        .ifEmpty { "?" }
    // A null avatar shows the initials instead.
    val avatar = rememberChatAvatar(
        home = screen,
        participant = profile.id,
        reference = profile.avatar,
        model = model
    )
    // Uses the device's local hour: 0–5 night, 6–11 morning, 12–17 afternoon, 18–23 evening. So
    // 17:59 is still afternoon. The value is read during composition, so it changes only on
    // recomposition.
    val greetingRes = when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
        in 0..5 -> R.string.home_good_night
        in 6..11 -> R.string.home_good_morning
        in 12..17 -> R.string.home_good_afternoon
        else -> R.string.home_good_evening
    }

    // The drop shadow comes before the clip so it is drawn outside the rounded shape. drawBehind
    // comes after the clip, so the gradient and glow stay inside the corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .dropShadow(
                shape = shape,
                shadow = Shadow(
                    radius = 28.dp,
                    color = highlight.copy(alpha = if (dark) 0.28f else 0.34f),
                    offset = DpOffset(x = 0.dp, y = 14.dp)
                )
            )
            .clip(shape)
            .drawBehind {
                // Without a company colour, a plain two-stop gradient spans the whole box
                // diagonally. With one, the top colour holds flat until 60% of the way and then
                // blends, along a diagonal inset about 10% from the top-left and bottom-right
                // corners.
                val gradient = if (companyBase == null) {
                    Brush.linearGradient(listOf(topColor, bottomColor))
                } else {
                    Brush.linearGradient(
                        0f to topColor,
                        0.6f to topColor,
                        1f to bottomColor,
                        start = Offset(size.width * 0.095f, size.height * 0.205f),
                        end = Offset(size.width * 0.905f, size.height * 0.795f)
                    )
                }
                drawRect(gradient)

                // A soft white radial glow of radius 90dp, centred 50dp in from the right edge and
                // 40dp down, fading to transparent. The clip cuts it at the card edge.
                val blobCenter = Offset(size.width - 50.dp.toPx(), 40.dp.toPx())
                val radius = 90.dp.toPx()
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(Color.White.copy(alpha = 0.16f), Color.Transparent),
                        center = blobCenter,
                        radius = radius
                    ),
                    radius = radius,
                    center = blobCenter
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // For one organization code, compared ignoring case, a watermark logo fills the bottom-end
        // at 70% height and 17% opacity, behind the text.
        if (profile.organization.equals("nash", ignoreCase = true)) {
            Box(modifier = Modifier.matchParentSize(), contentAlignment = Alignment.BottomEnd) {
                Image(
                    painter = painterResource(R.drawable.logo_nash_hero),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(0.70f),
                    contentScale = ContentScale.Fit,
                    alignment = Alignment.BottomEnd,
                    alpha = 0.17f
                )
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 13.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 66.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The 52dp circular slot shows the cropped avatar bitmap, or the initials when
                // there is none.
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .background(Color.White.copy(alpha = 0.18f), CircleShape)
                        .border(1.5.dp, Color.White.copy(alpha = 0.40f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    if (avatar != null) {
                        Image(
                            bitmap = avatar,
                            contentDescription = null,
                            modifier = Modifier
                                .matchParentSize()
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Text(
                            text = initials,
                            color = Color.White,
                            fontSize = 19.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        text = stringResource(greetingRes),
                        color = softText,
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )

                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(7.dp)
                    ) {
                        // weight with fill = false lets the name keep its natural width and shrink
                        // with an ellipsis only when the role badge needs room.
                        Text(
                            text = profile.fullName,
                            modifier = Modifier.weight(1f, fill = false),
                            color = Color.White,
                            fontSize = 21.sp,
                            lineHeight = 24.sp,
                            letterSpacing = (-0.3).sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )

                        // No badge is shown when homeRole returns null.
                        homeRole(profile.role)?.let { role ->
                            Text(
                                text = stringResource(role),
                                modifier = Modifier
                                    .background(translucent, RoundedCornerShape(6.dp))
                                    .border(1.dp, translucentBorder, RoundedCornerShape(6.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                color = Color.White,
                                fontSize = 12.sp,
                                lineHeight = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1
                            )
                        }
                    }
                }

                Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.End) {
                    // A 44dp touch area wraps the 34dp visible button, aligned to the end edge. It
                    // is disabled while busy.
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .semantics { contentDescription = settingsLabel }
                            .clickable(
                                enabled = !screen.isBusy,
                                role = Role.Button,
                                onClick = settings
                            ),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .background(translucent, RoundedCornerShape(10.dp))
                                .border(1.dp, translucentBorder, RoundedCornerShape(10.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            ReportGlyph('\uf43d', Color.White, 19)
                        }
                    }

                    Text(
                        text = stringResource(R.string.home_version, reportedAppVersion),
                        color = softText,
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        maxLines = 1
                    )
                }
            }

            // The status strip appears for profiles that can search, and always while offline.
            if (profile.canSearch || screen.offline) {
                val catalogActive = screen.catalogSyncPhase is LoginCatalogPhase.Exporting
                // Priority: offline, then catalog export (its step label or a default), then
                // analytics being prepared, then the analytics date from the database, then any
                // analytics date, then the last sync date, then not synced. For example, online
                // with no analytics date but a sync time shows the sync date, formatted dd.MM.yyyy
                // with Locale.ROOT.
                val statusText = when {
                    screen.offline -> stringResource(R.string.offline)
                    screen.catalogSyncPhase is LoginCatalogPhase.Exporting ->
                        stringResource((screen.catalogSyncPhase as LoginCatalogPhase.Exporting).step?.label ?: R.string.sync_catalog)
                    screen.analyticsStatus.kind == NoSalesAnalyticsKind.Preparing ->
                        stringResource(R.string.home_analytics_preparing)
                    screen.analyticsStatus.fromDatabase && screen.analyticsStatus.date != null ->
                        stringResource(R.string.home_analytics_database_date, screen.analyticsStatus.date!!)
                    screen.analyticsStatus.date != null ->
                        stringResource(R.string.home_analytics_date_compact, screen.analyticsStatus.date!!)
                    screen.catalogSyncTime != null ->
                        stringResource(
                            R.string.home_synced,
                            SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(Date(screen.catalogSyncTime!!))
                        )
                    else -> stringResource(R.string.home_not_synced)
                }
                // Follows a separate order from the text. Stale analytics give red even when the
                // text shows a date, while current analytics give green even without a sync time.
                val dotColor = when {
                    screen.offline -> Color(0xFFFF6259)
                    screen.catalogSyncPhase is LoginCatalogPhase.Exporting -> Color(0xFFFBBF24)
                    screen.analyticsStatus.kind == NoSalesAnalyticsKind.Preparing -> Color(0xFFFBBF24)
                    screen.analyticsStatus.kind == NoSalesAnalyticsKind.Stale -> Color(0xFFFF6259)
                    screen.analyticsStatus.kind == NoSalesAnalyticsKind.Current -> Color(0xFF34D399)
                    screen.catalogSyncTime != null -> Color(0xFF34D399)
                    else -> Color(0xFFFF6259)
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(translucent, RoundedCornerShape(12.dp))
                        .border(1.dp, translucentBorder, RoundedCornerShape(12.dp))
                        .padding(start = 11.dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(dotColor, CircleShape)
                    )
                    Text(
                        text = statusText,
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Offline turns the button into reconnect, with its own label. Otherwise it
                    // runs a catalog sync.
                    val actionLabel = stringResource(
                        if (screen.offline) R.string.retry_connection else R.string.sync_catalog
                    )
                    Box(
                        modifier = Modifier
                            .padding(end = 1.dp)
                            .size(30.dp)
                            .background(translucent, RoundedCornerShape(9.dp))
                            .border(1.dp, translucentBorder, RoundedCornerShape(9.dp))
                            .semantics { contentDescription = actionLabel }
                            .clickable(
                                enabled = !screen.isBusy,
                                role = Role.Button,
                                onClick = if (screen.offline) reconnect else sync
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // While exporting, a spinner replaces the icon. The button stays clickable
                        // unless the screen is busy.
                        if (catalogActive) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(14.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                        } else {
                            ReportGlyph('\uf4e3', Color.White, 20)
                        }
                    }
                }
            }
        }
    }

}

/**
 * Blends linearly toward the target in each channel, with the amount clamped to 0..1 and alpha
 * forced to 1. A red channel of 0.2 mixed 0.18 toward white gives 0.2 + 0.8 × 0.18 = 0.344.
 */
private fun mixHomeColor(base: Color, target: Color, amount: Float): Color {
    val ratio = amount.coerceIn(0f, 1f)
    return Color(
        red = base.red + (target.red - base.red) * ratio,
        green = base.green + (target.green - base.green) * ratio,
        blue = base.blue + (target.blue - base.blue) * ratio,
        alpha = 1f
    )
}

/**
 * Shows a label and a count. A null count becomes a placeholder character, any count above 99
 * shows as "99+" (so 150 gives "99+" while 99 stays "99"), and everything else is printed as is.
 */
@Composable
internal fun HomeUserCount(label: String, count: Int?, valueColor: Color) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            color = valueColor.copy(alpha = 0.80f),
            fontSize = 11.sp,
            fontFamily = storefrontFont
        )
        Text(
            when {
                count == null -> "\u2014"
                count > 99 -> "99+"
                else -> "$count"
            },
            color = valueColor,
            fontSize = 13.sp,
            fontFamily = storefrontFont,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * The outer Box is not clipped, so the kitchen bell can hang past the card's top-end corner. The
 * inner card is clipped, which cuts off the oversized watermark glyph.
 */
@Composable
private fun HomeMenuTile(tile: HomeTile, dark: Boolean, enabled: Boolean, modifier: Modifier) {
    val cardShape = RoundedCornerShape(22.dp)
    val tileBorder = if (dark) Color(0xFF3A3A3C) else Color(0xFFD1D1D6)
    val tileSurface = if (dark) Color(0xFF2C2C2E) else Color.White
    val title = if (dark) Color(0xFFF2F2F7) else Color.Black
    val shadow = if (dark) Color.Black.copy(alpha = 0.28f) else Color.Black.copy(alpha = 0.06f)
    Box(modifier) {
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 116.dp)
                .dropShadow(
                    cardShape,
                    Shadow(
                        radius = 18.dp,
                        color = shadow,
                        offset = DpOffset(0.dp, 8.dp),
                    ),
                )
                .clip(cardShape)
                .background(tileSurface, cardShape)
                .border(0.6.dp, tileBorder, cardShape)
                .clickable(enabled = enabled, role = Role.Button, onClick = tile.onClick),
        ) {
            // A 96dp copy of the tile glyph, pushed 16dp right and 20dp down past the bottom-end
            // corner and tinted with the tile colour at low opacity. It is partly cut off by the
            // card clip.
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = 16.dp, y = 20.dp)
                    .size(96.dp),
                contentAlignment = Alignment.Center,
            ) {
                ReportGlyph(
                    tile.iconGlyph,
                    tile.lightBackground.copy(alpha = if (dark) 0.13f else 0.07f),
                    96,
                )
            }
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                val iconShape = RoundedCornerShape(13.dp)
                // The 44dp icon chip uses a gradient from the tile's light colour to its dark
                // colour, with a shadow tinted by the light colour.
                Box(
                    Modifier
                        .size(44.dp)
                        .dropShadow(
                            iconShape,
                            Shadow(
                                radius = 12.dp,
                                color = tile.lightBackground.copy(alpha = if (dark) 0.3f else 0.35f),
                                offset = DpOffset(0.dp, 5.dp),
                            ),
                        )
                        .background(Brush.linearGradient(listOf(tile.lightBackground, tile.darkBackground)), iconShape),
                    contentAlignment = Alignment.Center,
                ) {
                    ReportGlyph(
                        tile.iconGlyph,
                        Color.White,
                        22,
                    )
                }
                // Step-based auto size tries sizes from 22sp down to 13sp in 0.5sp steps to fit
                // one line. The ellipsis applies only if 13sp still overflows.
                Text(
                    stringResource(tile.titleRes),
                    color = title,
                    fontFamily = storefrontFont,
                    autoSize = TextAutoSize.StepBased(13.sp, 22.sp, 0.5.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 22.sp,
                    lineHeight = 26.sp,
                    fontWeight = FontWeight.W600,
                    letterSpacing = 0.sp,
                )
            }
            // Present only on tiles given onTitleLongClick. It is its own 44dp clickable at the
            // top end, drawn after the card content so taps there reach it rather than the card.
            tile.onTitleLongClick?.let { settings ->
                val settingsLabel = stringResource(R.string.culinary_admin_home_action)
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 10.dp, end = 10.dp)
                        .size(44.dp)
                        .semantics { contentDescription = settingsLabel }
                        .clickable(enabled = enabled, role = Role.Button, onClick = settings),
                    contentAlignment = Alignment.Center,
                ) {
                    ReportGlyph(
                        '\uF43C',
                        culinaryAdminColors().accent,
                        23,
                    )
                }
            }
            // Kitchen timing info sits at the top end, inside the card padding.
            tile.kitchenBadge?.let { kitchen ->
                KitchenHomeTimes(kitchen, dark, Modifier.align(Alignment.TopEnd).padding(end = 16.dp, top = 16.dp))
            }
            // Destructures the online and total counts. Either may be null and then shows as a
            // placeholder.
            tile.managedUserActivity?.let { (online, total) ->
                Column(
                    Modifier.align(Alignment.TopEnd).padding(top = 15.dp, end = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    HomeUserCount(
                        label = stringResource(R.string.managed_users_online),
                        count = online,
                        valueColor = Color(if (dark) 0xFF4ADE80 else 0xFF15803D),
                    )
                    HomeUserCount(label = stringResource(R.string.managed_users_total), count = total, valueColor = title)
                }
            }
        }
        // Tiles without a kitchen badge count as zero, so only the kitchen tile can show the bell,
        // and only with pending items.
        val pendingCount = tile.kitchenBadge?.pending ?: 0
        if (pendingCount > 0) {
            KitchenHomeBell(pendingCount, Modifier.align(Alignment.TopEnd).offset(x = 5.dp, y = (-5).dp))
        }
    }
}

/**
 * Content of the confirmation dialog for leaving the home screen. The caller owns the visibility
 * state and must hide the dialog in both callbacks.
 */
@Composable
private fun PlatformHomeExitDialogContent(
    containerColor: Color,
    dividerColor: Color,
    textColor: Color,
    isDark: Boolean,
    onSignOut: () -> Unit,
    onStay: () -> Unit
) {
    // Fixed 270dp width, which takes effect because the dialog turns off platform default width.
    Column(
        modifier = Modifier
            .width(width = 270.dp)
            .clip(shape = RoundedCornerShape(size = 14.dp))
            .background(color = containerColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(all = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Выход",
                color = textColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
            Text(
                text = "Вы уверены, что хотите выйти из приложения?",
                modifier = Modifier.padding(top = 4.dp),
                color = textColor,
                fontSize = 13.sp,
                lineHeight = 16.sp,
                textAlign = TextAlign.Center
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height = 0.5.dp)
                .background(color = dividerColor)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(height = 45.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // Two equal-weight halves split by a 0.5dp divider. The left one runs onSignOut and
            // the right one onStay.
            Box(
                modifier = Modifier
                    .weight(weight = 1f)
                    .fillMaxHeight()
                    .clickable(role = Role.Button, onClick = onSignOut),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(id = R.string.sign_out),
                    color = Color(if (isDark) 0xFFFF453A else 0xFFFF3B30),
                    fontSize = 17.sp
                )
            }
            Box(
                modifier = Modifier
                    .width(width = 0.5.dp)
                    .fillMaxHeight()
                    .background(color = dividerColor)
            )
            Box(
                modifier = Modifier
                    .weight(weight = 1f)
                    .fillMaxHeight()
                    .clickable(role = Role.Button, onClick = onStay),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Остаться",
                    color = Color(if (isDark) 0xFF0A84FF else 0xFF007AFF),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * Both "sousChef" and "sous_chef" map to the same label. An unlisted role is lowercased and looked
 * for either promoter substring; a match gives the promoter label. Anything else, including an
 * empty role, gives null and no badge.
 */
@StringRes
fun homeRole(role: String): Int? = when (role) {
    "root" -> R.string.home_root
    "admin" -> R.string.home_admin
    "chef" -> R.string.home_chef
    "director" -> R.string.home_director
    "sousChef", "sous_chef" -> R.string.home_sous_chef
    "accountant" -> R.string.home_accountant
    "seller" -> R.string.home_seller
    "warehouse" -> R.string.home_warehouse
    "manager" -> R.string.home_manager
    "systemAnalyst" -> R.string.home_analyst
    "categoryManager" -> R.string.home_category_manager
    else -> {
        // Kotlin's lowercase() ignores the device locale. For example, "Promo_Lead" becomes
        // "promo_lead" and matches "promo". A differently cased known role such as "Root" misses
        // the exact branches above and, lacking either substring, returns null.
        val normalized = role.lowercase()
        if (normalized.contains("промоут") || normalized.contains("promo")) {
            R.string.home_role_promoter
        } else {
            null
        }
    }
}
