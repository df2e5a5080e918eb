/*
 * Runs the app under Robolectric as an interactive session. `main` hands the `Phone` class to
 * JUnit so that `RobolectricTestRunner` builds the Android environment. The single test then
 * starts a `Laptop`, installs `PhoneCamera` and launches a `Screen`. A daemon thread reads
 * standard input into a queue, and the loop polls that queue about every 16 ms. On each pass the
 * loop advances the main looper by the real time that has passed, runs any command and prints the
 * screen's texts when they change. The `wait` command sets `resumeAt`, which holds back queued
 * commands without stopping the looper.
 */
package se.lanladex.app.host

import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import se.lanladex.app.protocol.AngleName
import se.lanladex.app.protocol.Prepare
import se.lanladex.app.protocol.Start
import se.lanladex.app.protocol.Stop
import se.lanladex.app.protocol.TakeSettings
import se.lanladex.app.standin.Laptop
import se.lanladex.app.standin.PhoneCamera

/**
 * The start: the app as a phone runs it, under Robolectric, with the camera, code-scanner and
 * laptop stand-ins. It reads one command a line from standard input and prints what happens.
 */
fun main() {
    // Going through JUnitCore, rather than calling `run` directly, is what lets the Robolectric
    // runner set up the application before `run` starts.
    val result = JUnitCore.runClasses(Phone::class.java)
    // Each failure's trace is printed first, then the process exits with 0 only if the test passed
    // and 1 otherwise.
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * The qualifiers fix the screen at 411 by 891 dp, so layouts and shots come out the same on every
 * run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Phone {
    /** Commands wait until then (System.nanoTime), while the looper runs on. */
    private var resumeAt = 0L

    @Test
    fun run() {
        val laptop = Laptop()
        laptop.useAsProxy()
        PhoneCamera.install(RuntimeEnvironment.getApplication())
        println("laptop: its QR code holds ${laptop.address}")
        val screen = Screen()
        // This queue is the only thing the reader thread and the loop share.
        val lines = LinkedBlockingQueue<String>()
        // As a daemon, the reader thread blocked in `readLine` does not keep the JVM alive on its
        // own.
        Thread {
            // A blank line is no command; "" stands for the end of input alone.
            generateSequence(::readLine).filter { it.isNotBlank() }.forEach { lines.put(it) }
            lines.put("")
        }.apply { isDaemon = true }.start()

        var shown = emptyList<String>()
        var last = System.nanoTime()
        while (true) {
            // While a wait is pending, no line is taken, so commands typed meanwhile stay queued;
            // the looper below still advances by the slept time.
            val line = if (System.nanoTime() < resumeAt) {
                Thread.sleep(16)
                null
            } else {
                // Returns null after 16 ms when nothing was typed, so the loop ticks at about
                // frame rate even on idle input.
                lines.poll(16, TimeUnit.MILLISECONDS)
            }
            // The main looper keeps in step with real time.
            val now = System.nanoTime()
            // Robolectric's clock moves by exactly the real time elapsed, so a 16 ms poll moves
            // the looper 16 ms.
            screen.idle(Duration.ofNanos(now - last))
            last = now
            // The loop breaks before anything else is done with the line, so `screen.close` still
            // runs.
            if (line == "") break
            if (line != null) {
                println("> $line")
                // A failing command, such as `prepare` with too few arguments, prints its
                // exception and the session goes on.
                try {
                    command(line, screen, laptop)
                } catch (e: Exception) {
                    println("! $e")
                }
                // Restarting the measurement here keeps the real time a command took from being
                // idled again on the next pass; `tap` and `back` already advance the looper
                // themselves.
                last = System.nanoTime()
            }
            val texts = screen.texts()
            // Only a changed list is printed, so an unchanged screen stays silent.
            if (texts != shown) println("screen: ${texts.joinToString(" | ")}")
            shown = texts
        }
        screen.close()
    }

    /**
     * The word is everything before the first space, and `rest` is everything after it, or "" if
     * there is no space. For example, "prepare s1-1 1920 1080 240 h264" gives `TakeSettings(1920,
     * 1080, 240, "h264", 1.0)` for take "s1-1", and "wait 0.5" holds commands for 500,000,000 ns.
     */
    private fun command(line: String, screen: Screen, laptop: Laptop) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "")
        val args = rest.split(' ')
        when (word) {
            "tap" -> screen.tap(rest)
            "back" -> screen.back()
            "show" -> System.setProperty("codescanner.shows", rest)
            "shot" -> screen.shot(File(rest))
            "angle" -> laptop.send(AngleName(rest))
            "prepare" -> laptop.send(
                Prepare(args[0], TakeSettings(args[1].toInt(), args[2].toInt(), args[3].toInt(), args[4], 1.0)),
            )
            "start" -> laptop.send(Start(rest))
            "stop" -> laptop.send(Stop(rest))
            "close" -> laptop.close(rest.toInt())
            "wait" -> resumeAt = System.nanoTime() + (rest.toDouble() * 1e9).toLong()
            else -> println("! unknown command: $word")
        }
    }
}
