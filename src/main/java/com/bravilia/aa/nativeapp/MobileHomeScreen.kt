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

private const val WarehouseTileGlyph = '\uF61C'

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
  // Saveable so an open exit dialog survives configuration changes.
  val confirmExit = rememberSaveable { mutableStateOf(false) }
  // Back is only intercepted for platform roots when not busy; other profiles keep the default
  // back behaviour.
  BackHandler(enabled = profile.isPlatformRoot && !screen.isBusy) { confirmExit.value = true }
  if (profile.isPlatformRoot && confirmExit.value) {
    PlatformHomeExitDialog(
      darkTheme = darkTheme,
      onDismiss = { confirmExit.value = false },
      onConfirm = {
        confirmExit.value = false
        exitApp()
      },
    )
  }
  val homeDescription = stringResource(R.string.home)
  val culinaryAccess by session.culinaryAccess.collectAsStateWithLifecycle()
  val kitchenHome by model.kitchenHome.collectAsStateWithLifecycle()
  val managedUserActivity by model.managedUserActivity.collectAsStateWithLifecycle()
  val pendingUpdate = model.appUpdate.collectAsStateWithLifecycle().value
    .takeIf {
      // An update state left over from an earlier session is dropped by the identity check, so the
      // banner only shows for this session, with a target, and while online.
      it.session === session &&
        it.target != null &&
        !screen.offline
    }
  val context = LocalContext.current
  val lifecycleOwner = LocalLifecycleOwner.current
  val lifecycleScope = lifecycleOwner.lifecycle
  // isBusy is a key so the refresh stops while busy. repeatOnLifecycle runs the refresh each time
  // the screen reaches RESUMED, cancels it when paused, and the effect restarts when any key
  // changes.
  LaunchedEffect(lifecycleScope, session, screen.offline, screen.isBusy) {
    if (!screen.offline && !screen.isBusy && profile.canSearch) {
      lifecycleScope.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        model.refreshStoreCatalogQuietly(screen.session)
      }
    }
  }
  // Unlike the catalog refresh, this one runs even while busy or when the profile cannot search;
  // only offline stops it.
  LaunchedEffect(lifecycleScope, session, screen.offline) {
    if (!screen.offline) {
      lifecycleScope.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        model.refreshLauncherAdminAccessQuietly(screen.session)
      }
    }
  }
  val installResultLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
    model.finishInstall(screen.session, result.resultCode, result.data)
  }
  // Declared before the unknown-sources launcher because that launcher's callback may go on to
  // call it.
  val installUpdate = {
    installAppUpdate(pendingUpdate, context, model, screen, installResultLauncher)
  }
  val unknownSourcesResultLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
    handleUnknownSourcesResult(context, installUpdate, model, screen, it)
  }
  val updateAction = {
    launchAppUpdate(pendingUpdate, model, screen, context, installUpdate, unknownSourcesResultLauncher)
  }
  val postponeUpdate = {
    postponeAppUpdate(
      pendingUpdate,
      context,
      model,
      screen,
    )
  }
  // The order of the adds is the order of the grid, read left to right and then top to bottom.
  val tiles = buildList<HomeTile> {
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
      // The tile is still added and clickable when unavailable; only its colour turns red.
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
    if (!profile.isPlatformRoot) {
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
    // Organization roots get search but not store tasks.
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
      // Activity for another session counts as absent, and the tile then gets a pair of nulls.
      val visibleManagedUserActivity = managedUserActivity.takeIf { it?.session === screen.session }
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
    // adminFlag is nullable, so null counts as not an admin.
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
  // The background comes before the inset padding, so it also fills behind the insets. The padding
  // after verticalScroll lies inside the scrolled content, so the 48dp bottom gap scrolls along
  // with it.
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
    ProvideTextStyle(TextStyle(fontFamily = storefrontFont, letterSpacing = 0.sp)) {
      MobileHomeHeader(screen, darkTheme, model)
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
      WeatherHomeSummary(model = model, showCurrentWeather = !screen.isBusy)
      UpdateHistoryTile(
        darkTheme = darkTheme,
        enabled = !screen.isBusy,
        onOpen = model::openUpdateHistory,
      )
    }
    screen.message?.let {
      Text(
        text = stringResource(it),
        color = MaterialTheme.colorScheme.error,
      )
    }
    if (pendingUpdate != null) {
      HomeAppUpdateBanner(
        state = pendingUpdate,
        darkTheme = darkTheme,
        onAction = updateAction,
        onLater = postponeUpdate,
      )
    }
    // The tile grid is hidden while a stable-channel or a required update is pending.
    if (pendingUpdate?.target?.channel != AppUpdateChannel.Stable && pendingUpdate?.target?.required != true) {
      Column(
        modifier = Modifier.padding(top = 2.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
      ) {
        // Tiles go two per row, so five tiles give rows of 2, 2 and 1.
        tiles.chunked(2).forEach { rowTiles ->
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
          ) {
            rowTiles.forEach { tile ->
              HomeMenuTile(
                tile = tile,
                darkTheme = darkTheme,
                enabled = !screen.isBusy,
                modifier = Modifier.weight(1f),
              )
            }
            // The empty weighted box keeps a lone last tile at half width instead of stretching it
            // across the row.
            if (rowTiles.size == 1) {
              Box(modifier = Modifier.weight(1f))
            }
          }
        }
      }
    }
    if (!profile.isPlatformRoot) {
      val organizationBranding = LocalOrganizationBranding.current
      // Falls back from chain title to app name to the session's organization name, and also when
      // no branding is provided.
      Text(
        text = organizationBranding?.chainTitle
          ?: organizationBranding?.appName
          ?: screen.session.organizationName,
        color = Color(if (darkTheme) 0xFFAEAEB2 else 0xFF5C5C66),
        fontSize = 14.sp,
      )
      profile.storeCode?.let { storeCode ->
        screen.storeTitle.takeIf { it != storeCode }?.let {
          Text(text = it)
        }
        Text(text = storeCode)
      }
    }
  }
}

fun mobileHomeBackground(darkTheme: Boolean): Color {
  return if (darkTheme) Color.Black else Color(0xFFF2F2F7)
}
