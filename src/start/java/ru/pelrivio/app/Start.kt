/*
 * The start: runs PelriVio in Robolectric, its host. It starts the backend stand-in, opens
 * MainActivity as the system does (create, start, resume) and prints what the screen shows.
 * Run it with: mvn -B test -Dtest=Start
 */
package ru.pelrivio.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.api.Backend

/** The visible views' texts, top to bottom: buttons in brackets, empty fields as their hint in angle brackets. */
fun screen(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { screen(view.getChildAt(it)) }
    view is EditText -> listOf(if (view.text.isEmpty()) "<${view.hint}>" else view.text.toString())
    view is Button -> listOf("[${view.text}]")
    view is TextView -> listOf(view.text.toString())
    else -> emptyList()
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        Backend.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("PelriVio screen:\n" + screen(activity.window.decorView).joinToString("\n") { "  $it" })
    }
}
