/*
 * Robolectric tests of MainActivity's voice call. Each test opens the activity, with the
 * microphone permission granted and a speech recognition service registered unless a test turns
 * one off, clicks the call button and then fires the shadow SpeechRecognizer and TextToSpeech
 * callbacks by hand. The checks cover the call overlay's visibility, the status and caption texts,
 * the chat bubbles and toasts, the speaker preference and the request the Gemini stub last
 * received. Each test gets its own stub on a free port serving model m1 for KEY, with the same key
 * and model saved in Prefs, and the stub is stopped afterwards. Where a test fires the TTS onInit
 * success, it does so before any recognizer event.
 */
package com.evrotia.gemlegacy

import android.Manifest
import android.animation.ValueAnimator
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import gemstub.GeminiStub

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VoiceCallTest {

    private lateinit var stub: GeminiStub

    @Before
    fun setUp() {
        // Frames advance the clock: with the endless listening pulse idle() would never end.
        ValueAnimator.setDurationScale(0f)
        // The stub accepts only KEY and m1, so Prefs must hold exactly these values, or each
        // request gets a 400 or 404 error body instead of an answer.
        stub = startStub("m1")
        Prefs.setApiKey(app(), KEY)
        Prefs.setModelsText(app(), "m1")
    }

    @After
    fun tearDown() = stub.stop()

    /**
     * Makes the package manager report a service for the RecognitionService intent. Without it the
     * call ends with call_no_recognizer, as the third test checks.
     */
    private fun addRecognizer() {
        val cn = ComponentName("test.asr", "test.asr.Recognizer")
        val pm = shadowOf(app().packageManager)
        pm.addServiceIfNotPresent(cn)
        pm.addIntentFilterForService(cn, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /**
     * The permission and the recognizer are set up before the activity is built and the call
     * button is clicked; both default to present.
     */
    private fun call(mic: Boolean = true, recognizer: Boolean = true): MainActivity {
        if (mic) shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        if (recognizer) addRecognizer()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<ImageButton>(R.id.callButton).performClick()
        return activity
    }

    private fun overlay(a: MainActivity) = a.findViewById<View>(R.id.callOverlay).visibility
    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    private fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    private fun words(s: String) =
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(s)) }

    @Test
    fun utteranceIsSentWithTheVoicePromptAndTheAnswerShownAndSpoken() {
        Prefs.setSpeakerOn(app(), true)
        val a = call()
        assertEquals(View.VISIBLE, overlay(a))
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        val listening = app().getString(R.string.call_listening)
        assertEquals(listening, text(a, R.id.callStatus))

        val rec = recognizer()
        val firstListen = rec.lastRecognizerIntent
        rec.triggerOnPartialResults(words("hello"))
        assertEquals("You: hello", text(a, R.id.callCaption))
        rec.triggerOnResults(words("hello there"))
        // Matches the stub's plain reply, which it gives because the request carries a system
        // instruction: model m1, one content so the singular "message", and the last user text
        // "hello there".
        val answer = "m1 heard 1 message. You said: hello there."
        awaitUi { chatTexts(a).last() == answer }

        // The final recognition result becomes a user bubble, followed by an Edit chip and then
        // the answer.
        assertEquals(listOf("hello there", "Edit", answer), chatTexts(a).takeLast(3))
        val sys = JSONObject(stub.lastBody).getJSONObject("systemInstruction")
        assertTrue(sys.getJSONArray("parts").getJSONObject(0).getString("text")
            .startsWith("You are on a live voice call"))
        assertEquals(answer, text(a, R.id.callCaption))
        assertEquals(answer, tts().lastSpokenText)
        // Running the work posted after speaking puts the status back to listening, and a new
        // recognizer intent shows that listening was restarted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listening, text(a, R.id.callStatus))
        assertNotSame(firstListen, rec.lastRecognizerIntent)
    }

    @Test
    fun speakerButtonTogglesAndEndButtonReleasesEverything() {
        val a = call()
        val speaker = a.findViewById<ImageButton>(R.id.callSpeakerButton)
        speaker.performClick()
        assertTrue(Prefs.speakerOn(app()))
        assertTrue(speaker.isActivated)
        speaker.performClick()
        assertFalse(Prefs.speakerOn(app()))
        assertFalse(speaker.isActivated)

        a.findViewById<ImageButton>(R.id.callEndButton).performClick()
        assertEquals(View.GONE, overlay(a))
        assertTrue(recognizer().isDestroyed)
        assertTrue(tts().isShutdown)
    }

    @Test
    fun missingRecognizerOrNetworkErrorEndsTheCallWithTheReason() {
        val a = call(recognizer = false)
        val missing = app().getString(R.string.call_no_recognizer)
        assertEquals(View.GONE, overlay(a))
        assertEquals(missing, chatTexts(a).last())
        assertEquals(R.drawable.bubble_error, shadowOf(chatView(a, missing).background).createdFromResId)
        assertEquals(missing, ShadowToast.getTextOfLatestToast())

        // A second call on the same activity: the recognizer is now present, so the call starts,
        // and ERROR_NETWORK ends it with its own reason.
        addRecognizer()
        a.findViewById<ImageButton>(R.id.callButton).performClick()
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        val network = app().getString(R.string.call_network_error)
        assertEquals(View.GONE, overlay(a))
        assertEquals(network, chatTexts(a).last())
        assertEquals(network, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deniedMicGivesTheNoMicToastAndNoCall() {
        val a = call(mic = false)
        val request = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // The denial is delivered by hand through onRequestPermissionsResult, using the captured
        // request code.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app().getString(R.string.no_mic), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, overlay(a))
    }
}
