package com.evrotia.gemlegacy

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import gemstub.GeminiStub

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
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private lateinit var stub: GeminiStub

    @Before
    fun setUp() { stub = startStub("m1") }

    @After
    fun tearDown() = stub.stop()

    private lateinit var main: ActivityController<MainActivity>

    /** Settings opened by the main screen, which pauses behind it. */
    private fun openSettings(): ActivityController<SettingsActivity> {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().v<ImageButton>(R.id.settingsButton).performClick()
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main.pause().get()).nextStartedActivity).setup()
    }

    /** Robolectric posts recreate() to the main looper. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun gemText(a: Activity) = TypedValue().also { a.theme.resolveAttribute(R.attr.gemText, it, true) }.data

    private fun <T : View> Activity.v(id: Int): T = findViewById(id)

    @Test
    fun darkModeOffRecreatesSettingsAndTheMainScreenInLight() {
        val light = app().getColor(R.color.light_text)
        val settings = openSettings()
        settings.get().v<CheckBox>(R.id.darkModeCheck).isChecked = false
        idle()
        assertFalse(Prefs.darkMode(app()))
        assertEquals(light, gemText(settings.get()))
        main.resume()
        idle()
        assertEquals(light, gemText(main.get()))
    }

    @Test
    fun showKeyRevealsTheHiddenKey() {
        val keyInput = openSettings().get().v<EditText>(R.id.keyInput)
        assertTrue(keyInput.transformationMethod is PasswordTransformationMethod)
        keyInput.rootView.findViewById<CheckBox>(R.id.showKey).isChecked = true
        assertNull(keyInput.transformationMethod)
    }

    @Test
    fun getKeyOpensThePageOrToastsItsAddress() {
        val activity = openSettings().get()
        val button = activity.v<Button>(R.id.getKeyButton)
        button.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(Prefs.GET_KEY_URL), intent.data)

        shadowOf(app()).checkActivities(true)
        button.performClick()
        assertEquals(Prefs.GET_KEY_URL, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun testKeyShowsOkErrorOrEmptyWithoutSaving() {
        val activity = openSettings().get()
        val button = activity.v<Button>(R.id.testButton)
        val result = activity.v<TextView>(R.id.testResult)
        fun test(key: String): Pair<String, Int> {
            activity.v<EditText>(R.id.keyInput).setText(key)
            button.performClick()
            awaitUi { button.isEnabled }
            return result.text.toString() to result.currentTextColor
        }
        activity.v<EditText>(R.id.modelsInput).setText("m1")
        val red = 0xFFEF5350.toInt()
        assertEquals(app().getString(R.string.key_ok) to 0xFF66BB6A.toInt(), test(KEY))
        assertEquals("API key not valid. Please pass a valid API key." to red, test("wrong"))
        assertEquals(app().getString(R.string.key_empty) to red, test("  "))
        assertEquals("", Prefs.apiKey(app()))
        assertEquals(Prefs.DEFAULT_MODELS, Prefs.modelsText(app()))
    }

    @Test
    fun resetModelsFillsTheDefaultsWithoutSaving() {
        Prefs.setModelsText(app(), "m1")
        val activity = openSettings().get()
        activity.v<Button>(R.id.resetModelsButton).performClick()
        assertEquals(Prefs.DEFAULT_MODELS, activity.v<EditText>(R.id.modelsInput).text.toString())
        assertEquals("m1", Prefs.modelsText(app()))
    }

    @Test
    fun saveStoresTrimmedValuesAndTheMainScreenUsesThem() {
        with(openSettings().get()) {
            v<EditText>(R.id.keyInput).setText("  $KEY \n")
            v<EditText>(R.id.modelsInput).setText(" m1 ")
            v<Button>(R.id.saveButton).performClick()
            assertTrue(isFinishing)
        }
        assertEquals(KEY, Prefs.apiKey(app()))
        assertEquals("m1", Prefs.modelsText(app()))
        assertEquals(app().getString(R.string.saved), ShadowToast.getTextOfLatestToast())

        val chat = main.resume().get()
        sendTyped(chat, "hi")
        awaitAnswer(chat)
        assertTrue(chatTexts(chat).last().startsWith("m1 got"))
    }

    @Test
    fun aboutShowsTheVersion() {
        assertEquals(app().getString(R.string.about_text, "1.0"), openSettings().get().v<TextView>(R.id.aboutText).text.toString())
    }
}
