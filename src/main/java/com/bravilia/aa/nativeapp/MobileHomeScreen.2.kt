package com.bravilia.aa.nativeapp

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

// Hides the shown state first, then runs the action.
private fun closeAndInvoke(action: () -> Unit, shown: MutableState<Boolean>) {
    // Hiding first means that if the action sets shown back to true, that later value wins.
    shown.value = false
    action()
}

private fun onInstallResult(model: SessionViewModel, home: SessionScreen.Home, result: ActivityResult) {
    // Only a non-OK result reports an incomplete install; RESULT_OK leaves the reported state as
    // it is.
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
    // Without a downloaded file there is nothing to install, so this returns without reporting.
    val file = state?.file ?: return
    try {
        val intent = appUpdateInstallIntent(context, file)
        // The old result is cleared before launching so a stale message does not linger; if the
        // launch throws, a catch below sets the new message.
        model.reportAppUpdateInstallResult(home.session, null)
        launcher.launch(intent)
    } catch (_: AppUpdateStorageException) {
                    model.reportAppUpdateInstallResult(home.session, R.string.app_update_storage)
    } catch (_: ActivityNotFoundException) {
                    model.reportAppUpdateInstallResult(home.session, R.string.app_update_install_incomplete)
    } catch (_: SecurityException) {
                    model.reportAppUpdateInstallResult(home.session, R.string.app_update_permission)
    } catch (_: IllegalArgumentException) {
                    model.reportAppUpdateInstallResult(
                        home.session,
                        R.string.app_update_failed,
                        true,
                    )
    }
}

private fun onInstallPermissionResult(
    context: Context,
    onGranted: () -> Unit,
    model: SessionViewModel,
    home: SessionScreen.Home,
    result: ActivityResult,
) {
                // The returned result code is not consulted; the grant is re-read from the
                // context, so only an actual grant proceeds to install.
                if (canInstallAppUpdate(context)) {
                    onGranted()
                } else {
                    model.reportAppUpdateInstallResult(
                        home.session,
                        R.string.app_update_permission,
                    )
                }
}

private fun onInstallClick(
    state: AppUpdateState?,
    model: SessionViewModel,
    home: SessionScreen.Home,
    context: Context,
    onReady: () -> Unit,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
                // No file yet means download first; with a file, install directly if allowed,
                // otherwise ask for the install permission.
                if (state?.file == null) {
                    model.downloadAppUpdate(home.session)
                } else if (canInstallAppUpdate(context)) {
                    onReady()
                } else {
                    try {
                        launcher.launch(
                            appUpdatePermissionIntent(context),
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

private fun openUpdateTarget(
    state: AppUpdateState?,
    context: Context,
    model: SessionViewModel,
    home: SessionScreen.Home,
) {
                val target = state?.target ?: return
                // Trailing slashes are stripped so that joining a path that begins with a slash
                // yields one slash, not two.
                val origin = "https://app-updates.example".trimEnd('/')
                val url = Uri.parse("$origin${target.path}")
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, url))
                } catch (_: ActivityNotFoundException) {
                    model.reportAppUpdateInstallResult(
                        home.session,
                        R.string.app_update_browser_unavailable,
                    )
                }
}

@Composable
private fun HomeProfileSection(home: SessionScreen.Home, dark: Boolean, model: SessionViewModel) {
    // Keyed on model, these actions are rebuilt only when the model changes, not on every
    // recomposition.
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
        PlatformHomeExitDialogContent(
            surfaceColor = surfaceColor,
            borderColor = borderColor,
            textColor = textColor,
            onExit = onExit,
            onClose = onClose,
            dark = dark,
        )
    }
}
