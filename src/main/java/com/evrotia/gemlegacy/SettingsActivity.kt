/*
 * Lets the user edit the API key, the comma-separated model list and the theme. The theme checkbox
 * saves at once and rebuilds the activity, while the key and model fields reach Prefs only through
 * Save, which then closes the screen. Test sends a one-message request on a background thread
 * using whatever is typed, then re-enables the button on the UI thread and shows the outcome.
 */
package com.evrotia.gemlegacy

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import org.json.JSONArray
import org.json.JSONObject

class SettingsActivity : Activity() {

    private lateinit var keyInput: EditText
    private lateinit var modelsInput: EditText
    private lateinit var testResult: TextView
    private lateinit var testButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it; this is why changing the dark mode option calls recreate().
        setTheme(if (Prefs.darkMode(this)) R.style.Theme_GemLegacy_Dark else R.style.Theme_GemLegacy_Light)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val dark = findViewById<CheckBox>(R.id.darkModeCheck)
        dark.isChecked = Prefs.darkMode(this)
        dark.setOnCheckedChangeListener { _, checked ->
            Prefs.setDarkMode(this, checked)
            // Rebuilds the activity so the theme chosen above takes effect.
            recreate()
        }

        keyInput = findViewById(R.id.keyInput)
        modelsInput = findViewById(R.id.modelsInput)
        testResult = findViewById(R.id.testResult)
        testButton = findViewById(R.id.testButton)

        keyInput.setText(Prefs.apiKey(this))
        // Masked by default; the show-key checkbox below toggles it.
        keyInput.transformationMethod = PasswordTransformationMethod.getInstance()
        modelsInput.setText(Prefs.modelsText(this))

        // A lookup failure leaves the version blank in the about text instead of stopping the
        // screen from opening.
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            ""
        }
        findViewById<TextView>(R.id.aboutText).text = getString(R.string.about_text, version)

        findViewById<CheckBox>(R.id.showKey).setOnCheckedChangeListener { _, checked ->
            keyInput.transformationMethod =
                if (checked) null else PasswordTransformationMethod.getInstance()
            // Puts the cursor back at the end after the text is redisplayed.
            keyInput.setSelection(keyInput.text.length)
        }

        findViewById<Button>(R.id.getKeyButton).setOnClickListener { openKeyPage() }
        testButton.setOnClickListener { testKey() }
        findViewById<Button>(R.id.resetModelsButton).setOnClickListener {
            // This only fills the field; nothing is stored until Save.
            modelsInput.setText(Prefs.DEFAULT_MODELS)
        }
        findViewById<Button>(R.id.saveButton).setOnClickListener { save() }
    }

    /** Opens the key page with a VIEW intent; shows the URL if nothing can open it. */
    private fun openKeyPage() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Prefs.GET_KEY_URL)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, Prefs.GET_KEY_URL, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Sends a one-line request using the key and models currently in the
     * fields, without saving them, and shows the outcome.
     */
    private fun testKey() {
        val key = keyInput.text.toString().trim()
        if (key.isEmpty()) {
            showTest(getString(R.string.key_empty), ok = false)
            return
        }
        // Parsed like Prefs.models but without distinct(), so repeated names are passed to the
        // client as typed.
        val models = modelsInput.text.toString()
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }
            .ifEmpty { Prefs.DEFAULT_MODELS.split(",") }

        // Stays disabled until the worker reports back, so only one test runs at a time from this
        // screen.
        testButton.isEnabled = false
        testResult.setTextColor(0xFFBBBBBB.toInt())
        testResult.setText(R.string.testing)

        Thread {
            var problem: String? = null
            try {
                // One user message with a single text part, in role/parts form.
                val body = JSONObject()
                    .put("role", "user")
                    .put("parts", JSONArray().put(
                        JSONObject().put("text", "Reply with the single word OK.")
                    ))
                // The reply is ignored; only whether generate throws decides the outcome.
                GeminiClient(key, models).generate(listOf(body))
            } catch (e: GeminiException) {
                problem = e.message
            } catch (e: Exception) {
                // For other exceptions the class name stands in when there is no message, so the
                // user sees something readable.
                problem = e.message ?: e.javaClass.simpleName
            }
            runOnUiThread {
                // Skipped if the screen is closing, e.g. after Save while the request was still
                // running.
                if (isFinishing) return@runOnUiThread
                testButton.isEnabled = true
                if (problem == null) {
                    showTest(getString(R.string.key_ok), ok = true)
                } else {
                    showTest(problem, ok = false)
                }
            }
        }.start()
    }

    /**
     * Called both for the empty-key message and for the background result, in both cases on the UI
     * thread.
     */
    private fun showTest(text: String, ok: Boolean) {
        testResult.setTextColor(if (ok) 0xFF66BB6A.toInt() else 0xFFEF5350.toInt())
        testResult.text = text
    }

    private fun save() {
        // Prefs trims both values, so surrounding spaces typed here are not stored.
        Prefs.setApiKey(this, keyInput.text.toString())
        Prefs.setModelsText(this, modelsInput.text.toString())
        Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
        // Closes the screen right after saving; a test still in progress is then ignored by the
        // isFinishing check.
        finish()
    }
}
