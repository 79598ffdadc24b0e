/*
 * Hosts the TV companion UI and carries out commands that arrive from the phone companion server.
 * Server threads call execute, which moves the work onto the main thread and checks that the
 * session is still authorised and the activity is resumed. Settings and app launches are delayed
 * 200 ms and checked again just before they start. record is the shared status and log sink for
 * the UI, the server and the exports. onPause ends the session by closing the lab and server and
 * clearing pairing, which makes pending companion actions fail their checks.
 */
package com.obleria.tv

import android.content.Intent
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.obleria.audio.AudioEnvironment
import com.obleria.audio.CalibrationMeasurement
import com.obleria.audio.CalibrationStore
import com.obleria.audio.DelayPlan
import com.obleria.audio.MicrophoneCapture
import com.obleria.audio.SyncLab
import com.obleria.model.TvShortcut
import com.obleria.model.VideoPreset
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Used as the theme's primary colour and for the header wordmark.
 */
internal val Mint = Color(0xFF75E4CA)

internal val Backdrop = Color(0xFF08111E)

// Snaps the requested delay to the plan's correction and mirrors it in the text field.
fun updateDelay(correction: MutableIntState, correctionText: MutableState<String>, value: Int) {
    correction.intValue = DelayPlan.from(value).correctionMs
    correctionText.value = correction.intValue.toString()
}

/**
 * Compose reads the state-backed fields below directly, so changes from callbacks or server work
 * on the main thread recompose the screens.
 */
class MainActivity : ComponentActivity() {
    private lateinit var audio: AudioManager
    internal lateinit var lab: SyncLab
    internal lateinit var calibrations: CalibrationStore
    internal lateinit var server: CompanionServer
    internal lateinit var video: VideoTintController
    /**
     * Tab index: 0 Device, 1 Secure pairing, 2 Audio Sync Lab, 3 Video, and any other value shows
     * Log.
     */
    private var selectedTab by mutableIntStateOf(0)
    /**
     * Re-read in onCreate and onResume, because the overlay permission can change while the app is
     * in the background.
     */
    internal var overlayAllowed by mutableStateOf(false)
    private var environment by mutableStateOf<AudioEnvironment?>(null)
    /**
     * Non-null only while a phone session is active. Deferred launches compare this object by
     * identity to the one current when they were requested.
     */
    internal var pairing by mutableStateOf<CompanionPairing?>(null)
    private var status by mutableStateOf(
        "Ready. Audio controls affect this app unless explicitly labelled volume or settings.",
    )
    /**
     * Newest entry first, capped at 60 by record.
     */
    private val logs = mutableStateListOf<String>()
    internal var recording by mutableStateOf(false)
    internal var recordingFile by mutableStateOf<File?>(null)
    internal var exportText = ""
    /**
     * Kept so that onPause can cancel an 8-second capture that is still in progress.
     */
    private var recordingJob: Job? = null
    internal var running by mutableStateOf(false)
    /**
     * Bound to the main looper. Server-thread commands, device callbacks and the 200 ms delayed
     * launches all run through it, and onDestroy clears it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Any output added or removed re-reads the whole audio environment, so the Device tab follows
     * Bluetooth connects and disconnects.
     */
    private val outputsCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = refresh()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = refresh()
    }
    /**
     * A null uri means the user cancelled the file picker, so nothing is written.
     */
    internal val exportReport = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        if (uri != null) {
            lifecycleScope.launch { ReportExport(this@MainActivity, uri).export() }
        }
    }
    /**
     * recordingFile is read when the picker returns, so the export needs both a chosen destination
     * and a finished capture.
     */
    internal val exportRecording = registerForActivityResult(
        ActivityResultContracts.CreateDocument("audio/wav"),
    ) { uri ->
        val file = recordingFile
        if (uri != null && file != null) {
            lifecycleScope.launch { RecordingExport(this@MainActivity, uri, file).export() }
        }
    }
    /**
     * Capture starts only after the permission is granted. A denial is logged, and manual
     * calibration stays usable.
     */
    internal val microphonePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) capture() else record("Microphone permission denied. Manual calibration remains available.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the TV display awake while this activity is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        audio = getSystemService(AudioManager::class.java)
        lab = SyncLab(this)
        calibrations = CalibrationStore(this)
        // The callback refreshes the audio environment whenever the tint controller reports a
        // change.
        video = VideoTintController(this) { refresh() }
        overlayAllowed = video.permissionGranted()
        // The server receives five callbacks in this order: device info, launcher apps, the
        // calibration report, command execution and logging.
        server = CompanionServer(
            {
                // Device info is re-read on each request and extended with settings capabilities
                // and the tint state.
                val env = AudioEnvironment.read(this)
                env.json().apply {
                    put("settings", TvSettings.capabilities(packageManager))
                    put("video", video.info())
                }
            },
            { launcherApps() },
            {
                val environment = AudioEnvironment.read(this)
                // Blocks the calling thread until the stored history is loaded. The report text is
                // then parsed back into a JSONObject for the server.
                val measurements = runBlocking { calibrations.load() }
                JSONObject(calibrations.report(environment, measurements, lab.routeStatus()))
            },
            { command, packageName, active -> execute(command, packageName, active) },
            ::record,
        )
        // Device callbacks are delivered on the main-thread handler, so refresh writes Compose
        // state from the main thread.
        audio.registerAudioDeviceCallback(outputsCallback, handler)
        refresh()
        record(
            "Started on ${Build.MANUFACTURER} ${Build.MODEL}, " +
                "Android ${Build.VERSION.RELEASE}, ${Build.DISPLAY}.",
        )
        // The theme wraps the generated surface, which shows CompanionScreen.
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Mint,
                    onPrimary = Color(0xFF00251D),
                    secondary = Color(0xFFA4BCE1),
                    background = Backdrop,
                    surface = Color(0xFF142236),
                ),
            ) { OnCreateSurface(this)() }
        }
    }

    private fun refresh() {
        environment = AudioEnvironment.read(this)
    }

    /**
     * Posts to the UI thread so server threads and coroutines can log safely. The status line
     * shows the latest message, and the log keeps it with an HH:mm:ss timestamp.
     */
    internal fun record(message: String) = runOnUiThread {
        status = message
        logs.add(0, "${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())}  $message")
        // Drops the oldest entries from the end until only 60 remain.
        while (logs.size > 60) logs.removeAt(logs.lastIndex)
    }

    /**
     * Lists apps with a leanback launcher activity that are exported and enabled, keeping one
     * entry per package and sorting by visible label. The same list is served to the phone and
     * used to check LAUNCH_APP.
     */
    private fun launcherApps(): JSONArray {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        val apps = JSONArray()
        packageManager.queryIntentActivities(main, 0)
            .filter { it.activityInfo.exported && it.activityInfo.enabled }
            .distinctBy { it.activityInfo.packageName }
            .sortedBy { it.loadLabel(packageManager).toString() }
            .forEach {
                apps.put(
                    JSONObject()
                        .put("name", it.loadLabel(packageManager).toString())
                        .put("packageName", it.activityInfo.packageName),
                )
            }
        return apps
    }

    /**
     * Runs one companion or local command and returns a message for the user. Rejections are
     * thrown as IllegalStateException. When stillAuthorized is null the call is local; when it is
     * given, the session is checked now and again just before any deferred launch.
     */
    internal fun execute(
        command: String,
        packageName: String? = null,
        stillAuthorized: (() -> Boolean)? = null,
    ): String {
        // A call from a server thread re-enters itself on the main thread through the handler and
        // waits up to 2 seconds for the result.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val task = FutureTask { execute(command, packageName, stillAuthorized) }
            handler.post(task)
            // If the main-thread call throws, get raises an ExecutionException whose cause message
            // is passed on. If it times out there is no cause, so the timeout message is used. The
            // task is cancelled without interruption, so a task that has not started yet will not
            // run.
            return try {
                task.get(2, TimeUnit.SECONDS)
            } catch (error: Exception) {
                task.cancel(false)
                throw IllegalStateException(
                    error.cause?.message ?: "TV control timed out; retry while the companion is open.",
                    error,
                )
            }
        }
        // A companion command also needs an active pairing and a resumed activity, so commands
        // arriving after onPause are refused.
        if (stillAuthorized != null && (
                !stillAuthorized() ||
                    pairing == null ||
                    !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                )
        ) {
            throw IllegalStateException("Companion session has ended. Reopen and authorise the TV session.")
        }
        // Preset commands are matched first. OFF and preview-only presets change only the in-app
        // preview, while other presets go through video.apply, whose returned message is logged.
        VideoPreset.fromCommand(command)?.let { preset ->
            val message = if (preset == VideoPreset.OFF) {
                video.selectPreview(preset)
                "Video tint stopped. Original picture restored."
            } else if (preset.previewOnly) {
                video.selectPreview(preset)
                // Switches to the Video tab so the preview is visible on the TV.
                selectedTab = 3
                "${preset.label} shown in the TV sample only. No HDR output or other apps were changed."
            } else {
                video.apply(preset)
            }
            record(message)
            return message
        }
        // A matching shortcut that the firmware cannot resolve fails immediately. Otherwise the
        // settings screen opens after 200 ms, and the reply text depends on whether a direct
        // screen exists.
        TvShortcut.entries.firstOrNull { it.command == command }?.let { shortcut ->
            val target = TvSettings.resolve(shortcut, packageManager)
                ?: throw IllegalStateException("Firmware does not expose this settings screen or all settings.")
            // Captures the pairing at request time. The deferred launch runs only if that same
            // pairing object is still current, so a re-pair in between cancels it.
            val initiatedBy = pairing
            // The delay lets the reply go out before this activity leaves the foreground.
            handler.postDelayed({
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                    (stillAuthorized == null ||
                        (stillAuthorized() && initiatedBy != null && pairing === initiatedBy))
                ) {
                    runCatching { startActivity(target.intent) }
                        .onFailure { record("Settings unavailable: ${it.message}") }
                }
            }, 200)
            return if (target.direct) {
                "${target.label} launch requested. The companion session closes when the TV leaves this app."
            } else {
                "This TV has no direct ${target.label} screen. All settings requested instead; choose " +
                    "${target.label} there. The companion session will close."
            }
        }
        return when (command) {
            "LAUNCH_APP" -> {
                val apps = launcherApps()
                // The package must be in the current launcher list, so the phone cannot launch
                // apps that the TV launcher does not show.
                if (packageName == null ||
                    (0 until apps.length()).none { apps.getJSONObject(it).getString("packageName") == packageName }
                ) {
                    throw IllegalStateException("App is not available as an exported TV launcher activity.")
                }
                val launch = packageManager.getLeanbackLaunchIntentForPackage(packageName)
                    ?: throw IllegalStateException("No TV launch intent for app.")
                // Uses the same deferred, identity-checked launch as the settings shortcuts.
                val initiatedBy = pairing
                handler.postDelayed({
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                        (stillAuthorized == null ||
                            (stillAuthorized() && initiatedBy != null && pairing === initiatedBy))
                    ) {
                        runCatching { startActivity(launch) }
                            .onFailure { record("App launch failed: ${it.message}") }
                    }
                }, 200)
                "App launch requested for $packageName. Companion session will end."
            }
            "MUTE", "VOLUME_UP", "VOLUME_DOWN" -> {
                // Fixed-volume devices are refused before any adjustment is attempted.
                if (audio.isVolumeFixed) {
                    throw IllegalStateException("This firmware exposes fixed volume. Use the TV remote service instead.")
                }
                // MUTE, and any case not named here, maps to toggle mute.
                val direction = when (command) {
                    "VOLUME_UP" -> AudioManager.ADJUST_RAISE
                    "VOLUME_DOWN" -> AudioManager.ADJUST_LOWER
                    else -> AudioManager.ADJUST_TOGGLE_MUTE
                }
                // Adjusts the media stream and asks the system to show its volume UI.
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI)
                // The refresh is posted rather than run inline so that it happens after this
                // command returns.
                handler.post { refresh() }
                // The level is read straight after the adjustment and reported as level/max.
                val level = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                "Media volume request sent; Android reports $level/$max.".also(::record)
            }
            else -> throw IllegalStateException("Unsupported companion command")
        }
    }

    /**
     * Starts one 8-second microphone capture in the lifecycle scope. A second call while recording
     * is ignored.
     */
    internal fun capture() {
        if (recording) return
        recording = true
        // Clears the previous file so that a recording export cannot pick up a stale capture.
        recordingFile = null
        recordingJob = lifecycleScope.launch {
            try {
                record("Recording room audio for 8 seconds. Remain on this screen.")
                recordingFile = MicrophoneCapture.recordEightSeconds(this@MainActivity)
                record(
                    "8-second WAV saved locally. Export it for manual waveform inspection; " +
                        "no automatic latency is claimed.",
                )
            } catch (error: kotlinx.coroutines.CancellationException) {
                // Cancellation, for example from onPause, is rethrown so it is not logged as a
                // microphone failure.
                throw error
            } catch (error: Exception) {
                record("Microphone unavailable: ${error.message}")
            } finally {
                // Always resets the flag, even on error or cancellation, so a new capture can
                // start.
                recording = false
            }
        }
    }

    /**
     * Leaving the foreground ends the companion session and stops tests. Clearing pairing makes
     * queued companion launches fail their identity check.
     */
    override fun onPause() {
        if (::lab.isInitialized) lab.close()
        if (::server.isInitialized) server.close()
        pairing = null
        // Setting this to false ends the lab's animation loop.
        running = false
        recordingJob?.cancel()
        super.onPause()
    }

    /**
     * The overlay permission may have been revoked while paused, in which case any active tint is
     * stopped.
     */
    override fun onResume() {
        super.onResume()
        if (::audio.isInitialized) refresh()
        if (::video.isInitialized) {
            overlayAllowed = video.permissionGranted()
            if (!overlayAllowed) video.stop()
        }
    }

    override fun onDestroy() {
        if (::video.isInitialized) video.close()
        if (::audio.isInitialized) audio.unregisterAudioDeviceCallback(outputsCallback)
        // Drops any pending delayed launches and posted commands so none run after destruction.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Top-level layout: the header, the tab row, a status line of up to two lines, and then the
     * selected tab's screen.
     */
    @Composable
    internal fun CompanionScreen() {
        val preview = video.state.collectAsState().value
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 42.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column {
                    Text("OBLERIA", color = Mint, fontWeight = FontWeight.Bold, letterSpacing = 3.sp)
                    Text("TV Companion", fontSize = 30.sp, fontWeight = FontWeight.Bold)
                }
                // While any preset is active, the header offers a stop button in place of the
                // tagline.
                if (preview.active != VideoPreset.OFF) {
                    TvButton(onClick = {
                        video.stop()
                        record("Video tint stopped.")
                    }) { Text("Stop ${preview.active.label}") }
                } else {
                    Text(
                        "LOCAL \u2022 PRIVATE \u2022 UNOFFICIAL",
                        Modifier.padding(top = 20.dp),
                        color = Color(0xFF9BAFC9),
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The selected tab uses a filled button and the others use outlined buttons; the
                // index here matches selectedTab.
                listOf("Device", "Secure pairing", "Audio Sync Lab", "Video", "Log").forEachIndexed { index, title ->
                    if (selectedTab == index) {
                        TvButton(onClick = { selectedTab = index }) { Text(title) }
                    } else {
                        TvOutlinedButton(onClick = { selectedTab = index }) { Text(title) }
                    }
                }
            }
            Text(status, color = Color(0xFFB5C5DA), fontSize = 14.sp, maxLines = 2)
            when (selectedTab) {
                0 -> DeviceScreen()
                1 -> PairingScreen()
                2 -> LabScreen()
                3 -> VideoScreen()
                else -> LogScreen()
            }
        }
    }

    /**
     * Shows nothing until refresh has read the audio environment at least once.
     */
    @Composable
    private fun DeviceScreen() {
        val env = environment ?: return
        LazyColumn(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            item { DeviceInfo(env) }
            item { DeviceScreenAudioOutputsItem(this@MainActivity, env)(this) }
            item { DeviceScreenSupportedControlsItem(this@MainActivity)(this) }
        }
    }

    @Composable
    private fun VideoScreen() {
        val preview = video.state.collectAsState().value
        LazyColumn(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            item { TintPanelItem(this@MainActivity)(this) }
            item { VideoPresets(preview) }
            item { VideoSample(preview.active) }
        }
    }

    /**
     * Draws a fixed scene and six swatches. Each base colour goes through the preset's previewRgb,
     * and the result is forced opaque.
     */
    @Composable
    private fun VideoSample(preset: VideoPreset) {
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(138.dp)
                .clipToBounds()
                .semantics { contentDescription = "TV colour sample: ${preset.label}" },
        ) {
            // ORing in the alpha bits makes every drawn colour fully opaque, whatever previewRgb
            // returns in the top byte.
            fun color(value: Int) = Color(preset.previewRgb(value) or 0xFF000000.toInt())
            drawRect(Brush.verticalGradient(listOf(color(0x18375F), color(0xA6D6E4))))
            drawCircle(color(0xFFEBA3), size.height * 0.18f, Offset(size.width * 0.75f, size.height * 0.28f))
            drawRect(color(0x396D57), Offset(0f, size.height * 0.58f), Size(size.width, size.height * 0.42f))
            drawCircle(color(0x1B4438), size.width * 0.28f, Offset(size.width * 0.20f, size.height * 0.88f))
            // Reference swatches along the bottom edge
            listOf(0x252525, 0x747474, 0xD7D7D7, 0xF97079, 0x68C993, 0x57A8EB).forEachIndexed { i, c ->
                drawRect(
                    color(c),
                    Offset((i * size.width / 6f), size.height * 0.84f),
                    Size(size.width / 6f, size.height * 0.16f),
                )
            }
        }
    }

    /**
     * The busy flag is shared with the pairing panel, and pairing details appear only while a
     * pairing exists.
     */
    @Composable
    private fun PairingScreen() {
        val busy = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        LazyColumn(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            item {
                Panel("Secure phone pairing") { PairingPanelContent(this@MainActivity, scope, busy)(this) }
            }
            pairing?.let { active -> item { PairingDetails(active) } }
        }
    }

    /**
     * Builds the Audio Sync Lab. All input state is remembered for this composition, so it resets
     * when the tab leaves composition.
     */
    @Composable
    private fun LabScreen() {
        val scope = rememberCoroutineScope()
        val delayMs = remember { mutableIntStateOf(0) }
        val correctionText = remember { mutableStateOf("0") }
        val independent = remember { mutableStateOf(false) }
        val outputs = environment?.outputs.orEmpty()
        // The mixed-route option requires both a built-in speaker and at least one Bluetooth
        // output of the listed types.
        val hasMix = outputs.any { it.type == "Built-in speaker" } &&
            outputs.any {
                it.type in listOf("Bluetooth A2DP", "Bluetooth LE speaker", "Bluetooth LE headset")
            }
        val phase = remember { mutableFloatStateOf(0f) }
        val routeNote = remember { mutableStateOf("No test is playing") }
        val calibrationHistory = remember { mutableStateOf<List<CalibrationMeasurement>>(emptyList()) }
        val name = remember { mutableStateOf("Living room") }
        val before = remember { mutableStateOf("") }
        val after = remember { mutableStateOf("") }
        val notes = remember { mutableStateOf("") }

        // Loads the saved history once when the screen first composes.
        LaunchedEffect(Unit) { calibrationHistory.value = calibrations.load() }
        // Restarts whenever running changes. While running, it updates the flash phase about every
        // 32 ms, refreshes the route note at most every 500 ms, and stops itself when the lab
        // stops playing.
        LaunchedEffect(running) {
            var routeUpdated = 0L
            while (running) {
                val now = SystemClock.elapsedRealtime()
                // Subtracting the visual delay shifts the flash cycle relative to the audio start.
                val elapsed = now - lab.startedAtMs - lab.visualDelayMs
                // Before the shifted start the phase is held at 1. After it, the phase is the
                // position within a 2-second cycle: an elapsed 4500 ms gives 500 / 2000 = 0.25.
                phase.floatValue = if (elapsed < 0L) 1f else (elapsed % 2_000L) / 2_000f
                if (now - routeUpdated > 500L) {
                    routeNote.value = lab.routeStatus()
                    routeUpdated = now
                }
                // Clearing running here ends this loop on its next check and also restarts the
                // effect.
                if (!lab.isPlaying) {
                    running = false
                    record("Test stopped because audio focus was lost.")
                }
                delay(32)
            }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            item { LabScreenItem(this@MainActivity, hasMix, phase, independent, delayMs, routeNote)(this) }
            item { LabItemContent(this@MainActivity, delayMs, correctionText) }
            item {
                with(LabSaveItem(
                    this@MainActivity,
                    name,
                    before,
                    after,
                    notes,
                    scope,
                    delayMs,
                    independent,
                    routeNote,
                    calibrationHistory,
                )) { Content() }
            }
            // Saves append to the end, so the list is reversed to show the newest measurement
            // first, keyed by id.
            val rows = calibrationHistory.value.reversed()
            items(
                rows.size,
                key = LabScreenItemKey({ it.id }, rows),
                contentType = LabScreenContentType(LabScreenDefaultContentType, rows),
            ) { LabScreenItemContent(rows, this@MainActivity, delayMs, correctionText)(this, it) }
            item { LabScreenEvidenceContent(this@MainActivity)(this) }
        }
    }

    /**
     * Takes a snapshot of the log so the list renders one consistent copy.
     */
    @Composable
    private fun LogScreen() {
        val entries = logs.toList()
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { LogHeader() }
            items(
                entries.size,
                contentType = LogScreenItemsContentType(LogScreenDefaultContentType, entries),
            ) { LogScreenItemContent(entries)(this, it) }
        }
    }

    /**
     * Runs onClick, then logs its returned message or the exception's message instead of letting
     * the exception escape the click.
     */
    @Composable
    internal fun Action(title: String, enabled: Boolean = true, onClick: () -> String) {
        TvButton(
            onClick = {
                runCatching(onClick).onSuccess(::record).onFailure {
                    record(it.message ?: "Action unavailable")
                }
            },
            enabled = enabled,
        ) { Text(title) }
    }

    /**
     * The button grows slightly and gains a white border when focused, so D-pad focus is visible
     * on a TV.
     */
    @Composable
    internal fun TvButton(
        onClick: () -> Unit,
        enabled: Boolean = true,
        content: @Composable RowScope.() -> Unit,
    ) {
        val interaction = remember { MutableInteractionSource() }
        val focused by interaction.collectIsFocusedAsState()
        Button(
            onClick = onClick,
            enabled = enabled,
            modifier = Modifier
                .heightIn(min = 48.dp)
                .scale(if (focused) 1.035f else 1f),
            border = if (focused) BorderStroke(3.dp, Color.White) else null,
            interactionSource = interaction,
            content = content,
        )
    }

    /**
     * Same focus treatment as TvButton, but always bordered, with a thicker white border when
     * focused.
     */
    @Composable
    private fun TvOutlinedButton(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
        val interaction = remember { MutableInteractionSource() }
        val focused by interaction.collectIsFocusedAsState()
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier
                .heightIn(min = 48.dp)
                .scale(if (focused) 1.035f else 1f),
            border = BorderStroke(if (focused) 3.dp else 1.dp, if (focused) Color.White else Color(0xFF6C819D)),
            interactionSource = interaction,
            content = content,
        )
    }

    /**
     * A rounded full-width card with a bold title above its content.
     */
    @Composable
    internal fun Panel(title: String, content: @Composable ColumnScope.() -> Unit) {
        Surface(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(
                Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                content()
            }
        }
    }

}
