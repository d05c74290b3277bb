/*
 * Runs the app from the command line. main turns the arguments into system properties and runs
 * LaunchRun through JUnitCore; its one test starts MainActivity in Robolectric and reads the
 * arguments back as steps. Each step opens a navigation destination with bundle arguments, taps a
 * view by resource name, presses back, picks a dialog list item, waits, or sets the output file,
 * and is followed by two seconds of idling. At the end the activity and the shown dialogs are
 * drawn into one PNG and the visible texts are printed.
 */
package com.valdarix.fling

import android.app.Dialog
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.navigation.findNavController
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The app's start: Robolectric is the host that launches FlingApp and MainActivity, as a device would.
 *   mvn -q test-compile exec:java -Dexec.args="[--data=DIR] [--open=DEST key=value ...] [--tap=ID ...] [--back] [--pick=N] [--wait=SECONDS] [--out=FILE.png]"
 * Steps run in the order given; see README.md.
 */
object Launch {
    @JvmStatic
    fun main(args: Array<String>) {
        // Sets only a default, so a value given with -D on the command line is kept.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) System.setProperty("robolectric.usePreinstrumentedJars", "false")
        // --data is made absolute and becomes fling.data before Robolectric starts the app; in the
        // step loop no branch matches it, so it is skipped there.
        args.firstOrNull { it.startsWith("--data=") }?.let { System.setProperty(FLING_DATA, File(it.substringAfter('=')).absolutePath) }
        // Joined with a control character, so arguments that hold spaces, commas or '=' survive
        // the trip to the test.
        System.setProperty("fling.launch.args", args.joinToString("\u0001"))
        val result = JUnitCore().run(LaunchRun::class.java)
        // The failure traces go to stderr, because the exit code alone only says whether the run
        // succeeded.
        result.failures.forEach { System.err.println(it.trace) }
        System.out.flush()
        // Robolectric's main thread is not a daemon: exec:java would wait for it forever
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    const val FLING_DATA = "fling.data"
}

/** Not a test (surefire's patterns don't match it); run by [Launch] through JUnitCore. */
@RunWith(RobolectricTestRunner::class)
@Config(application = FlingApp::class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchRun {
    /** Runs the main looper's clock [seconds] on, giving background work (sync, downloads, playback) real time too. */
    private fun idle(seconds: Long = 2) = repeat(seconds.toInt() * 4) {
        // Each second is four 250 ms clock steps, each followed by 100 ms of real sleep; for
        // example, --wait=3 gives 12 steps, 3 s of looper time and about 1.2 s of real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        Thread.sleep(100)
    }

    /** The views under [v] with [id], in tree order. */
    private fun withId(v: View, id: Int): List<View> = listOfNotNull(v.takeIf { it.id == id }) +
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { withId(g.getChildAt(it), id) } }.orEmpty()

    /** Presses [view] as a finger does: a touch down and up at its centre, dispatched to its window. */
    private fun tap(view: View) {
        // The centre is in window coordinates, which match the root view that receives the events.
        val at = Screens.boundsInWindow(view)
        // Both events share one down time, so they form a single gesture.
        val down = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            view.rootView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.exactCenterX(), at.exactCenterY(), 0))
            // 50 ms of looper time lets the click that the UP event posts run before the next
            // step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /**
     * Keeps only the dialogs still showing.
     */
    private fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    @Test
    fun launch() {
        // With no arguments the property splits into one empty string, which the filter drops.
        val args = System.getProperty("fling.launch.args", "").split('\u0001').filter { it.isNotEmpty() }
        // setup takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        var out = File("target/launch.png")
        var i = 0
        while (i < args.size) {
            // i is advanced here so that --open can consume the key=value arguments that follow
            // it.
            val arg = args[i++]
            when {
                arg.startsWith("--open=") -> {
                    val bundle = Bundle()
                    // Reads pairs until the next argument that starts with "--".
                    while (i < args.size && !args[i].startsWith("--")) {
                        // An argument without '=' cannot be split into two parts, so it throws
                        // here and the run ends as a failure.
                        val (key, value) = args[i++].split('=', limit = 2)
                        when {
                            // The order picks the narrowest type: "true" gives a Boolean, "3" an
                            // Int (not a Float), "2.5" a Float, and anything else a String.
                            value == "true" || value == "false" -> bundle.putBoolean(key, value.toBoolean())
                            value.toIntOrNull() != null -> bundle.putInt(key, value.toInt())
                            value.toFloatOrNull() != null -> bundle.putFloat(key, value.toFloat())
                            else -> bundle.putString(key, value)
                        }
                    }
                    val dest = activity.resources.getIdentifier(arg.substringAfter('='), "id", activity.packageName)
                    activity.findNavController(R.id.nav_host_fragment).navigate(dest, bundle)
                }
                arg.startsWith("--tap=") -> {
                    val id = activity.resources.getIdentifier(arg.substringAfter('='), "id", activity.packageName)
                    // Dialogs shown later are searched first and the activity last, so a shown
                    // view in a dialog wins over one with the same id behind it.
                    val roots = shownDialogs().reversed().mapNotNull { it.window?.decorView } + activity.window.decorView
                    val view = roots.flatMap { withId(it, id) }.firstOrNull { it.isShown }
                        ?: error("no view shown with id '${arg.substringAfter('=')}'")
                    tap(view)
                }
                arg == "--back" -> activity.onBackPressedDispatcher.onBackPressed()
                // Picks from the last shown dialog, which must be an AlertDialog; N is the
                // zero-based list position.
                arg.startsWith("--pick=") -> (shownDialogs().last() as androidx.appcompat.app.AlertDialog).listView
                    .let { it.performItemClick(null, arg.substringAfter('=').toInt(), 0) }
                arg.startsWith("--wait=") -> idle(arg.substringAfter('=').toLong())
                arg.startsWith("--out=") -> out = File(arg.substringAfter('='))
            }
            // Every step, --out included, is followed by the default two seconds of idling.
            idle()
        }
        // Dialogs still showing at the end are drawn over the activity in the screenshot and have
        // their texts printed separately.
        val windows = shownDialogs().map { it.window }
        val bmp = Screens.capture(activity, *windows.toTypedArray())
        Screens.writePng(bmp, out)
        println("screenshot: ${out.absolutePath} (${bmp.width}x${bmp.height})")
        println("texts on screen: ${Screens.visibleTexts(activity.window.decorView)}")
        windows.forEach { w -> w?.let { println("texts in dialog: ${Screens.visibleTexts(it.decorView)}") } }
    }
}
