package com.evrotia.gemlegacy

import android.app.AlertDialog
import android.content.ComponentName
import android.text.Spanned
import android.text.style.StyleSpan
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout

import gemstub.GeminiStub

import java.io.File

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var stub: GeminiStub
    private val chatFile get() = File(app().filesDir, "chat.json")

    @Before
    fun setUp() {
        stub = startStub("m1", "m2")
        Prefs.setModelsText(app(), "m1")
    }

    @After
    fun tearDown() = stub.stop()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test
    fun startWithoutKeyAsksForItAndOpensSettings() {
        val activity = start().get()
        assertEquals(
            listOf(app().getString(R.string.welcome), app().getString(R.string.need_key), "Open settings"),
            chatTexts(activity)
        )
        sendTyped(activity, "hi")
        assertEquals(listOf(app().getString(R.string.need_key), "Open settings"), chatTexts(activity).drop(3))
        assertNull(stub.lastBody)
        chatView(activity, "Open settings").performClick()
        assertEquals(
            ComponentName(activity, SettingsActivity::class.java),
            shadowOf(activity).nextStartedActivity.component
        )
    }

    @Test
    fun typedMessageIsAnsweredDrawnAndSavedForTheNextStart() {
        Prefs.setApiKey(app(), KEY)
        val activity = start().get()
        val welcome = listOf(R.string.welcome, R.string.chip_1, R.string.chip_2, R.string.chip_3).map { app().getString(it) }
        assertEquals(welcome, chatTexts(activity))

        sendTyped(activity, "  hello there ")
        assertFalse(activity.findViewById<ImageButton>(R.id.callButton).isEnabled)
        assertEquals(welcome + listOf("hello there", "Edit", "Thinking."), chatTexts(activity))
        awaitAnswer(activity)

        val answer = chatView(activity, chatTexts(activity).last()).text as Spanned
        assertEquals(welcome + listOf("hello there", "Edit", "m1 got 1 content.\n\u2022 You said: hello there"), chatTexts(activity))
        val bold = answer.getSpans(0, answer.length, StyleSpan::class.java).single()
        assertEquals("m1", answer.subSequence(answer.getSpanStart(bold), answer.getSpanEnd(bold)).toString())
        assertEquals(2, JSONArray(chatFile.readText()).length())

        assertEquals(listOf("hello there", "Edit", chatTexts(activity).last()), chatTexts(start().get()))
    }

    @Test
    fun emptyInputSendsNothing() {
        Prefs.setApiKey(app(), KEY)
        val activity = start().get()
        sendTyped(activity, "   ")
        assertTrue(activity.findViewById<ImageButton>(R.id.sendButton).isEnabled)
        assertEquals(4, chatTexts(activity).size)
    }

    @Test
    fun suggestionChipSendsItsText() {
        Prefs.setApiKey(app(), KEY)
        val activity = start().get()
        val chip = app().getString(R.string.chip_2)
        chatView(activity, chip).performClick()
        awaitAnswer(activity)
        assertEquals(1, chatTexts(activity).count { it == chip })
        assertTrue(chatTexts(activity).last().endsWith("You said: $chip"))
    }

    @Test
    fun editCutsTheChatFromTheEditedMessage() {
        Prefs.setApiKey(app(), KEY)
        val activity = start().get()
        sendTyped(activity, "first")
        awaitAnswer(activity)
        sendTyped(activity, "second")
        awaitAnswer(activity)

        activity.findViewById<LinearLayout>(R.id.chatContainer).getChildAt(5).performClick()
        assertEquals(4, chatTexts(activity).size)
        assertEquals("first", activity.findViewById<EditText>(R.id.promptInput).text.toString())
        assertEquals("[]", chatFile.readText())
    }

    @Test
    fun clearAfterConfirmationRemovesEverything() {
        Prefs.setApiKey(app(), KEY)
        val activity = start().get()
        sendTyped(activity, "hello")
        awaitAnswer(activity)
        assertTrue(chatFile.exists())

        activity.findViewById<ImageButton>(R.id.clearButton).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitUi { !chatFile.exists() }
        assertEquals(4, chatTexts(activity).size)
        assertEquals(app().getString(R.string.welcome), chatTexts(activity)[0])
    }

    @Test
    fun draftIsBackAfterPauseAndRestart() {
        val controller = start()
        controller.get().findViewById<EditText>(R.id.promptInput).setText("half written")
        controller.pause().stop().destroy()
        assertEquals("half written", start().get().findViewById<EditText>(R.id.promptInput).text.toString())
    }

    @Test
    fun unknownFirstModelFallsBackToTheNext() {
        Prefs.setApiKey(app(), KEY)
        Prefs.setModelsText(app(), "gone-model, m2")
        val activity = start().get()
        sendTyped(activity, "hi")
        awaitAnswer(activity)
        assertTrue(chatTexts(activity).last().startsWith("m2 got"))
    }

    @Test
    fun badKeyShowsTheErrorAndKeepsTheLog() {
        Prefs.setApiKey(app(), "wrong")
        val activity = start().get()
        sendTyped(activity, "hi")
        awaitAnswer(activity)
        assertEquals("Error: API key not valid. Please pass a valid API key.", chatTexts(activity).last())
        assertFalse(chatFile.exists())
    }

    @Test
    fun onlyTheSevenNewestEntriesAreSent() {
        Prefs.setApiKey(app(), KEY)
        val saved = JSONArray()
        for (i in 1..10) saved.put(JSONObject().put("role", if (i % 2 == 1) "user" else "model").put("text", "t$i"))
        chatFile.writeText(saved.toString())
        val activity = start().get()
        sendTyped(activity, "last")
        awaitAnswer(activity)
        val contents = JSONObject(stub.lastBody).getJSONArray("contents")
        assertEquals(7, contents.length())
        assertEquals("t5", contents.getJSONObject(0).getJSONArray("parts").getJSONObject(0).getString("text"))
    }
}
