/*
 * Runs the app on the JVM under Robolectric and drives it as a phone is driven, by one-line
 * commands. Start reads those commands from a file. AppRun starts the stub servers, points the
 * Store's host settings at them and launches MainActivity. Device parses each command, acts on the
 * Compose tree, the activity or an Android shadow, and then lets the phone catch up: it idles,
 * then runs services, speech, installs, notices and orientation turns. DeviceClock is the shared
 * phone clock: only `wait` moves it, and fixes and the stub server read it. SignedPackages and
 * InstallSession are Robolectric shadows; they make signatures readable and pass committed install
 * bytes to Device through a static queue.
 */
package org.braleza.kartdelta

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FilterOutputStream
import java.io.OutputStream
import java.security.KeyStore
import java.security.cert.Certificate
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.jar.JarFile
import org.braleza.kartdelta.session.Store
import org.braleza.kartdelta.stubs.Stubs
import org.braleza.kartdelta.update.AppUpdate
import org.braleza.kartdelta.update.UpdateState
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/**
 * The app's start on this machine: MainActivity from its launcher intent under Robolectric, with
 * the stand-ins of stubs/ running and the app's host settings pointed at them. It reads commands,
 * one a line, from the file named by `-Dstart.commands` (see README), does the device's part of
 * each, and ends by printing the screen's texts and writing target/start/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        // With the property absent or blank there are no commands, and only the closing texts and
        // screenshot run.
        val lines = System.getProperty("start.commands")?.takeIf { it.isNotBlank() }?.let { File(it).readLines() }.orEmpty()
        AppRun(compose).use { run ->
            for (line in lines) if (line.isNotBlank() && !line.startsWith("#")) run.device.run(line.trim())
            run.device.run("texts")
            run.device.run("screenshot target/start/screen.png")
        }
    }
}

/**
 * MainActivity opened from its launcher intent, as a phone opens it, on a common phone's screen
 * (411×891 dp, held upright), with the stand-ins of stubs/ running and the app's host settings
 * pointed at them; the room service keeps the phone's time, as a phone and its server agree on it.
 * [proCode] is the code the room service redeems; the start gives none.
 */
class AppRun(compose: ComposeTestRule, proCode: String? = null) : AutoCloseable {
    val app: Application = ApplicationProvider.getApplicationContext()
    val clock = DeviceClock()
    /**
     * The server takes its time from the phone's clock, so room times follow `wait`.
     */
    val stubs = Stubs.start(proCode, clock = clock::utc)
    /**
     * These settings are made while the properties initialize, before `device` launches the
     * activity below, so the app's first requests go to the stubs.
     */
    val store = Store(app).apply {
        serverUrl = stubs.serverUrl; weatherUrl = stubs.weatherUrl
        updateUrl = stubs.updateUrl; tileUrl = stubs.tileUrl
    }

    init {
        // Sets the screen before the launch, because property initializers and init blocks run in
        // order.
        RuntimeEnvironment.setQualifiers("w411dp-h891dp-port")
        // The installed app carries the certificate it was signed with: its maker's release key.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(listOf(releaseKey()))
    }

    /**
     * The launch comes after the first init block, so the screen qualifiers and the signing info
     * apply to it.
     */
    val device = Device(compose, ActivityScenario.launch(
        Intent.makeMainActivity(ComponentName(app, MainActivity::class.java))), app, clock)

    init {
        // A new run is a new phone: FileProvider keeps the folders of the run before in a static cache.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // 3 s of phone time for the app's start-up.
        device.run("wait 3000")
    }

    override fun close() {
        // The activity closes before the servers stop.
        device.scenario.close()
        stubs.stop()
    }
}

/**
 * The phone's clock. Only `wait` moves it: Robolectric's clock also moves a frame or so at each
 * command, and `wait` brings it up to this one.
 */
class DeviceClock {
    /**
     * Fixed once: wall time minus Robolectric's elapsed time. utc() adds the phone's elapsed time
     * to it; for example, wall 1,000,000 and elapsed 100 give 999,900.
     */
    private val bootUtc = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    /** Milliseconds since boot. */
    @Volatile
    var elapsed = SystemClock.elapsedRealtime()

    fun utc() = bootUtc + elapsed
}

/** The device's part of each command: touches, keys, fixes, intents, and the answers of other apps. */
class Device(
    private val compose: ComposeTestRule,
    scenario: ActivityScenario<MainActivity>,
    private val app: Application,
    private val clock: DeviceClock,
) {
    /**
     * Replaced when an intent reopens a destroyed activity, so later commands reach the new one.
     */
    var scenario = scenario
        private set

    /**
     * onActivity runs on the main thread before it returns, so `a` is set by then.
     */
    private fun activity(): Activity { var a: Activity? = null; scenario.onActivity { a = it }; return a!! }

    private fun node(text: String): SemanticsNodeInteraction {
        // Tries exact text, then content description, then a case-insensitive substring. The first
        // matcher with any hit wins, and the last of its hits is used. The unmerged tree finds
        // texts inside merged buttons.
        for (matcher in listOf(hasText(text), hasContentDescription(text), hasText(text, substring = true, ignoreCase = true))) {
            val found = compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes()
            if (found.isNotEmpty()) return compose.onAllNodes(matcher, useUnmergedTree = true)[found.size - 1]
        }
        error("nothing on the screen says \"$text\"")
    }

    /** Scrolls every scrolling parent (performScrollTo moves the nearest only) until the node shows. */
    private fun SemanticsNodeInteraction.scrollIntoView() {
        val node = fetchSemanticsNode()
        var parent = node.parent
        while (parent != null) {
            val scroll = parent.config.getOrNull(SemanticsActions.ScrollBy)?.action
            val view = parent.boundsInRoot
            val top = node.positionInRoot.y
            // Negative when the node's top is above the parent's top, positive when its bottom is
            // below the parent's bottom, and 0 otherwise. For example, parent bottom 800 and node
            // top 780 with height 60 give dy = 40.
            val dy = if (top < view.top) top - view.top else maxOf(0f, top + node.size.height - view.bottom)
            // Only scrollable parents with non-empty bounds are scrolled.
            if (scroll != null && dy != 0f && !view.isEmpty) compose.runOnUiThread { scroll(0f, dy) }
            parent = parent.parent
        }
        compose.waitForIdle()
    }

    fun run(line: String) {
        println("> $line")
        // The first word is the command; the rest is kept raw for texts and also split into
        // arguments.
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "")
        val args = rest.split(' ').filter { it.isNotEmpty() }
        // A failing command is printed with "!" and does not stop the run; tests check the screen
        // themselves.
        runCatching {
            when (word) {
                "tap" -> node(rest).apply { runCatching { performScrollTo() }; scrollIntoView() }.performClick()
                "hold" -> node(rest.substringBeforeLast(' ')).performTouchInput {
                    down(center); advanceEventTime(rest.substringAfterLast(' ').toLong()); up()
                }
                "type" -> compose.onAllNodes(hasSetTextAction())[rest.substringBefore('=').trim().toInt()]
                    .performTextReplacement(rest.substringAfter('=').trim())
                "drag" -> compose.onAllNodes(isRoot())[0].performTouchInput {
                    // x1 y1 x2 y2 in the root's pixels, swiped over 400 ms.
                    val (x1, y1, x2, y2) = args.map(String::toFloat)
                    swipe(Offset(x1, y1), Offset(x2, y2), 400)
                }
                "twist" -> compose.onAllNodes(isRoot())[0].performTouchInput {
                    val (x, y, degrees) = args.map(String::toFloat)
                    val at = Offset(x, y)
                    // Two pointers sit 40 px from the point, opposite each other, and turn in ten
                    // steps to [degrees]. With 90°, step 5 stands at 45°.
                    fun arm(k: Int) = Math.toRadians(degrees * k / 10.0).let { Offset(40 * Math.cos(it).toFloat(), 40 * Math.sin(it).toFloat()) }
                    down(0, at - arm(0)); down(1, at + arm(0))
                    for (k in 1..10) { updatePointerTo(0, at - arm(k)); updatePointerTo(1, at + arm(k)); move() }
                    up(0); up(1)
                }
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "key" -> scenario.onActivity {
                    // Any argument other than "up" sends volume down.
                    val code = if (rest == "up") KeyEvent.KEYCODE_VOLUME_UP else KeyEvent.KEYCODE_VOLUME_DOWN
                    it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                    it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                }
                "allow" -> {
                    // Read before granting, so the pending request can be answered.
                    val asked = shadowOf(activity()).lastRequestedPermission
                    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
                    // Android's "Allow from this source" for installs.
                    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                    if (asked != null) scenario.onActivity {
                        // A zero-filled array means PERMISSION_GRANTED for every permission asked.
                        it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                            IntArray(asked.requestedPermissions.size))
                    }
                }
                "fix" -> {
                    val manager = app.getSystemService(LocationManager::class.java)
                    shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                        latitude = args[0].toDouble(); longitude = args[1].toDouble()
                        speed = args.getOrNull(2)?.toFloat() ?: 0f; accuracy = args.getOrNull(3)?.toFloat() ?: 3f
                        // Stamped with DeviceClock, not Robolectric's clock, so fixes agree with
                        // `wait`. Speed defaults to 0 and accuracy to 3 m.
                        time = clock.utc(); elapsedRealtimeNanos = clock.elapsed * 1_000_000
                    })
                }
                "intent" -> {
                    // The first argument completes the action: MAIN gives
                    // android.intent.action.MAIN.
                    val intent = Intent("android.intent.action.${args[0]}")
                    for (arg in args.drop(1)) {
                        // The key runs up to the first "=", so a value may hold further "=".
                        val (key, value) = arg.substringBefore('=') to arg.substringAfter('=')
                        when {
                            key == "data" -> intent.data = Uri.parse(value)
                            key == "stream" -> intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(value).absoluteFile))
                            key == "file" -> intent.data = Uri.fromFile(File(value).absoluteFile)
                            // Quotes keep a value a string even when it looks like a number or
                            // boolean. Arguments are split on spaces, so a quoted value cannot
                            // hold one.
                            value.length > 1 && value.startsWith('"') && value.endsWith('"') -> intent.putExtra(key, value.removeSurrounding("\""))
                            value == "true" || value == "false" -> intent.putExtra(key, value.toBoolean())
                            value.toIntOrNull() != null -> intent.putExtra(key, value.toInt())
                            else -> intent.putExtra(key, value)
                        }
                    }
                    // A closed app opens again, as its notice or launcher opens it.
                    if (scenario.state == Lifecycle.State.DESTROYED) scenario = ActivityScenario.launch(intent.setClass(app, MainActivity::class.java))
                    else scenario.onActivity {
                        // ActivityScenario finds its activity by the intent that launched it, so
                        // that one is put back once the new intent has been handled.
                        val launched = it.intent
                        // onNewIntent is protected, so it is called through reflection.
                        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).invoke(it, intent)
                        it.intent = launched
                    }
                }
                "pick", "scan" -> {
                    val shadow = shadowOf(activity())
                    // The last activity started for a result gets RESULT_OK: a file URI for
                    // "pick", or a SCAN_RESULT extra for "scan".
                    val asked = shadow.nextStartedActivityForResult ?: error("no other app was asked")
                    val answer = if (word == "pick") Intent().setData(Uri.fromFile(File(rest).absoluteFile))
                        else Intent().putExtra("SCAN_RESULT", rest)
                    shadow.receiveResult(asked.intent, Activity.RESULT_OK, answer)
                }
                // Up to a second of real time lets the app's threads (network calls) answer.
                "wait" -> {
                    // The phone's clock moves by the whole wait first; Robolectric's clock then
                    // catches up in steps.
                    clock.elapsed += rest.toLong()
                    // Steps of 250 ms, the last one shorter: "wait 600" gives 250, 250 and 100.
                    for ((i, step) in (0 until rest.toLong() step 250).map { minOf(250, rest.toLong() - it) }.withIndex()) {
                        // Only the first eight steps sleep, each half its length; "wait 600"
                        // sleeps 125, 125 and 50 ms.
                        if (i < 8) Thread.sleep(step / 2)
                        compose.mainClock.advanceTimeBy(step)
                        // Robolectric's clock may already be ahead, so it idles only up to
                        // DeviceClock and never by a negative time.
                        val due = minOf(step, clock.elapsed - SystemClock.elapsedRealtime()).coerceAtLeast(0)
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(due))
                        // The phone acts at each step, so services and speech started during a
                        // long wait run on time.
                        phone()
                    }
                }
                "texts" -> compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root -> printTexts(root) }
                "screenshot" -> {
                    val roots = compose.onAllNodes(isRoot())
                    // The last root found is the one captured.
                    val bitmap = roots[roots.fetchSemanticsNodes().size - 1].captureToImage().asAndroidBitmap()
                    val out = File(rest).apply { parentFile?.mkdirs() }
                    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("wrote ${out.path}")
                }
                else -> error("unknown command")
            }
            // After every command the UI settles and the phone acts. An orientation change comes
            // last, after services may have started.
            compose.waitForIdle()
            phone()
            turn()
        }.onFailure { println("! $line: ${it.message}") }
    }

    /** What the phone does by itself between touches: services, speech, installs and notices. */
    private fun phone() {
        services()
        speech()
        installs()
        notices()
    }

    private val landscape = setOf(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)

    /**
     * A phone held upright turns while the activity asks for landscape and back when it stops
     * asking (a locked orientation stays as it is); the activity is recreated, as on a phone, and
     * keeps what was asked before the turn unless the new instance asks something itself.
     */
    private fun turn() {
        if (scenario.state == Lifecycle.State.DESTROYED) return
        val asked = activity().requestedOrientation
        val land = app.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Returns when the orientation is locked or when the request and the current orientation
        // agree. For example, SENSOR_LANDSCAPE while upright turns the phone; UNSPECIFIED while
        // landscape turns it back.
        if (asked == ActivityInfo.SCREEN_ORIENTATION_LOCKED || (asked in landscape) == land) return
        // "+port" and "+land" change only the orientation qualifier.
        RuntimeEnvironment.setQualifiers(if (land) "+port" else "+land")
        scenario.recreate()
        compose.waitForIdle()
        // The request is carried over only when the new instance has made none of its own.
        activity().run { if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) requestedOrientation = asked }
        services()
    }

    /**
     * Each engine maps to the count of its utterances already printed.
     */
    private val engines = mutableMapOf<TextToSpeech, Int>()

    /** The phone's speech engine: each new one says it is ready, and what it is given is printed as it speaks. */
    private fun speech() {
        val last = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // A new engine is told once that it started successfully.
        if (last != null && last !in engines) {
            engines[last] = 0
            shadowOf(last).onInitListener.onInit(TextToSpeech.SUCCESS)
        }
        for ((tts, said) in engines) {
            val spoken = shadowOf(tts).spokenTextList
            // Prints only what was spoken since the last call.
            spoken.drop(said).forEach { println("  said: $it") }
            engines[tts] = spoken.size
        }
    }

    /**
     * After the installer's success, the phone does what Android does: the app closes (its process
     * ends, and with it what the app held in memory, of which the update's state shows), the
     * installed package takes the version of the package it was given, and MY_PACKAGE_REPLACED
     * reaches the app's receivers.
     */
    private fun installs() {
        // One committed package per call; with none queued, nothing happens.
        val bytes = InstallSession.committed.poll() ?: return
        val given = File.createTempFile("installed", ".apk").apply { writeBytes(bytes); deleteOnExit() }
        // Fails when the bytes do not parse as a package.
        val info = app.packageManager.getPackageArchiveInfo(given.path, 0) ?: error("the installer was given no package")
        // Closing the activity plays the process ending; the update's state is reset because
        // nothing in memory would outlive it.
        scenario.close()
        AppUpdate.state.value = UpdateState.None
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            // The installed package takes the given package's version code and name.
            longVersionCode = info.longVersionCode; versionName = info.versionName
        }
        // An explicit broadcast to the app's own package, delivered by idling the main looper.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val notices = mutableMapOf<Int, String>()

    /** Each notice the app posts, printed as the phone's shade shows it. */
    private fun notices() {
        for (posted in app.getSystemService(NotificationManager::class.java).activeNotifications) {
            val extras = posted.notification.extras
            val line = "${extras.getCharSequence(Notification.EXTRA_TITLE)} · ${extras.getCharSequence(Notification.EXTRA_TEXT)}"
            // put returns the previous line, so a notice is printed only when its id is new or its
            // text has changed.
            if (notices.put(posted.id, line) != line) println("  notice: $line")
        }
    }

    /**
     * Keyed by class name: one controller per service class, reused across repeated starts.
     */
    private val running = mutableMapOf<String, ServiceController<out Service>>()

    /** Android's part for services: those the app started run, those it stopped end. */
    private fun services() {
        val shadow = shadowOf(app)
        var changed = false
        while (true) {
            val started = shadow.nextStartedService ?: break
            changed = true
            val name = started.component!!.className
            val service = running.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), started).create()
            }
            // Each start delivers its intent; the start id passed is the number of running
            // services.
            service.withIntent(started).startCommand(0, running.size)
        }
        while (true) {
            val stopped = shadow.nextStoppedService ?: break
            // A stop destroys the instance and drops it, so the next start creates a new one.
            running.remove(stopped.component!!.className)?.destroy()
            changed = true
        }
        if (changed) compose.waitForIdle()
    }

    private fun printTexts(node: SemanticsNode) {
        // Texts are printed plain, editable text in brackets and descriptions in parentheses,
        // depth first over the tree.
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" }
        if (texts.isNotEmpty()) println("  " + texts.joinToString(" "))
        node.children.forEach(::printTexts)
    }
}

/** The maker's release key, kept in stubs/ (alias `release`, password `kartdelta`): its certificate. */
fun releaseKey(): Certificate = KeyStore.getInstance("PKCS12")
    .apply { File("stubs/release.p12").inputStream().use { load(it, "kartdelta".toCharArray()) } }.getCertificate("release")

/** Signing info that names [certificates] as a package's signers. */
fun signedBy(certificates: Collection<Certificate>): SigningInfo = ReflectionHelpers.callConstructor(SigningInfo::class.java)
    .also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(certificates.map { c -> Signature(c.encoded) }.toTypedArray()) }

/**
 * The phone's package manager reads a package's signers itself, where Robolectric's readers need
 * native code: the name and version come from Robolectric's parse, the signers from the package's
 * JAR (v1) signature as the JDK verifies it. Each entry outside META-INF/ is read whole and must be
 * signed by the same signers; an unsigned or altered package gives null, as on Android.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class SignedPackages : ShadowApplicationPackageManager() {
    @Implementation
    public override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        // Robolectric parses the name and version without the signing flag; the signers are read
        // here.
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and PackageManager.GET_SIGNING_CERTIFICATES.inv())
        // When signers were not asked for, the parse is returned as it is.
        if (info == null || flags and PackageManager.GET_SIGNING_CERTIFICATES == 0) return info
        val signers = runCatching {
            // JarFile opened with verify set. Reading each entry whole checks its digest and fills
            // in codeSigners, and an altered entry throws, which gives null.
            JarFile(archiveFilePath, true).use { jar ->
                jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
                    jar.getInputStream(entry).use { it.readBytes() }
                    // The first certificate of each signer's path; an unsigned entry gives null.
                    entry.codeSigners?.map { it.signerCertPath.certificates[0] }?.toSet()
                }.distinct().singleOrNull()
            }
        }.getOrNull() ?: return null
        return info.apply { signingInfo = signedBy(signers) }
    }
}

/** The phone's installer keeps the package it is given; once it reports success the device installs it. */
@Implements(PackageInstaller.Session::class)
class InstallSession : ShadowPackageInstaller.ShadowSession() {
    private val written = ByteArrayOutputStream()

    @Implementation
    public override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream {
        val robolectric = super.openWrite(name, offsetBytes, lengthBytes)
        // Writes go into this session's buffer, while close still closes Robolectric's stream.
        return object : FilterOutputStream(written) { override fun close() = robolectric.close() }
    }

    @Implementation
    public override fun commit(statusReceiver: IntentSender) {
        super.commit(statusReceiver) // Robolectric's installer reports success here
        // The bytes are queued after the reported success, for Device.installs to take.
        committed.add(written.toByteArray())
    }

    companion object {
        /**
         * Static, so Device reaches it without a shadow instance; it is shared by every session
         * and every run in the JVM.
         */
        val committed = ConcurrentLinkedQueue<ByteArray>()
    }
}
