package com.bravilia.aa.nativeapp

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.IntentCompat
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * The app's only activity: it shows the screen the session model holds.
 */
class MainActivity : ComponentActivity() {
    val sessionModel: SessionViewModel by ViewModelLazy(
        SessionViewModel::class,
        MainActivityViewModelStoreProducer(this),
        DefaultViewModelFactoryProvider(this),
        MainActivityCreationExtrasProducer(null, this),
    )

    /** Asks for POST_NOTIFICATIONS; the answer goes to the push registration, which registers the token once it is granted. */
    val notificationConsent: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { sessionModel.pushRegistration.refreshPermission() }

    /** The system's screen-capture consent for a call's screen share; a refusal hands on null. */
    private val screenShareConsent: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            sessionModel.messengerCalls.completeScreenConsent(result.data.takeIf { result.resultCode == Activity.RESULT_OK })
        }

    /** The call screen's share button: asks for consent when the call can share now. */
    fun requestCallScreenShare() {
        if (!sessionModel.messengerCalls.beginScreenConsent()) return
        screenShareConsent.launch(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ArtAnalyticsApp(sessionModel, exitApp = ::finish, requestCallScreenShare = ::requestCallScreenShare)
        }
        sessionModel.openPushTarget(intent)
        lifecycleScope.launch { watchPushPermissionRequest() }
        lifecycleScope.watchSessionReminders(this)
        if (savedInstanceState == null) receiveShare(intent)
    }

    /** The offline recovery runs only while the app is in the foreground. */
    override fun onStart() {
        super.onStart()
        sessionModel.offlineRecoveryForeground.value = true
    }

    override fun onStop() {
        sessionModel.offlineRecoveryForeground.value = false
        super.onStop()
    }

    /** A tapped push notice while the app runs: its target opens over the account home; shared images go to a note draft. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        sessionModel.openPushTarget(intent)
        receiveShare(intent)
    }

    /** Images shared from another app (SEND or SEND_MULTIPLE of images) go to a note draft. */
    private fun receiveShare(intent: Intent?) {
        if (intent?.type?.startsWith("image/") != true) return
        val uris = when (intent.action) {
            Intent.ACTION_SEND -> listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
            Intent.ACTION_SEND_MULTIPLE -> IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
            else -> return
        }
        if (uris.isNotEmpty()) sessionModel.receiveSharedNoteImages(uris)
    }
}
