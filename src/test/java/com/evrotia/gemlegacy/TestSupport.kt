package com.evrotia.gemlegacy

import android.app.Activity
import android.os.Looper
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import gemstub.GeminiStub

import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val KEY = "test-key"

fun app() = RuntimeEnvironment.getApplication()

/** Starts the Gemini stand-in on a free port and points GeminiClient at it. */
fun startStub(vararg models: String): GeminiStub {
    val stub = GeminiStub(listOf(KEY), models.toList())
    System.setProperty("gemini.endpoint", "http://127.0.0.1:${stub.start(0)}/v1beta")
    return stub
}

/** Idles the main looper until [done] holds, for work posted back by worker threads. */
fun awaitUi(done: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

fun sendTyped(activity: Activity, text: String) {
    activity.findViewById<EditText>(R.id.promptInput).setText(text)
    activity.findViewById<ImageButton>(R.id.sendButton).performClick()
}

/** Waits for the answer: send is enabled again once busy ends. */
fun awaitAnswer(activity: Activity) = awaitUi { activity.findViewById<ImageButton>(R.id.sendButton).isEnabled }

/** The chat's bubbles, links and chips, in order. */
fun chatViews(activity: Activity): List<TextView> {
    val chat = activity.findViewById<LinearLayout>(R.id.chatContainer)
    return (0 until chat.childCount).map { chat.getChildAt(it) as TextView }
}

fun chatTexts(activity: Activity) = chatViews(activity).map { it.text.toString() }

fun chatView(activity: Activity, text: String) = chatViews(activity).last { it.text.toString() == text }
