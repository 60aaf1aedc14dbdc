/*
 * Reads and writes the app's settings as separate keys in one private SharedPreferences file, with
 * a fixed default for each. Setters use apply(), so the disk write happens in the background but
 * later reads in the same process already see the new value. The key and model strings are trimmed
 * when stored and when loaded, while the draft is kept exactly as typed.
 */
package com.evrotia.gemlegacy

import android.content.Context
import android.content.SharedPreferences

/** Tiny preference wrapper over a private SharedPreferences file. */
object Prefs {

    private const val FILE = "gem_legacy"
    private const val KEY_API = "api_key"
    private const val KEY_MODELS = "models"
    private const val KEY_DARK = "dark_mode"
    private const val KEY_DRAFT = "draft"
    private const val KEY_SPEAKER = "speaker_on"

    /** Default model list, comma-separated. */
    const val DEFAULT_MODELS =
        "gemini-3.1-flash-lite,gemini-2.5-flash-lite,gemini-3.5-flash-lite,gemini-2.5-flash,gemini-3.6-flash,gemini-3.8-flash,gemini-flash-latest"

    /** Page where an API key can be created. */
    const val GET_KEY_URL = "https://aistudio.google.com/apikey"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * A missing key and a stored blank key both yield an empty string.
     */
    fun apiKey(context: Context): String = prefs(context).getString(KEY_API, "")?.trim().orEmpty()

    fun setApiKey(context: Context, key: String) {
        prefs(context).edit().putString(KEY_API, key.trim()).apply()
    }

    /**
     * Returns the default list only when nothing has been stored; a saved empty string stays empty
     * here and is handled by models().
     */
    fun modelsText(context: Context): String =
        (prefs(context).getString(KEY_MODELS, DEFAULT_MODELS) ?: DEFAULT_MODELS).trim()

    fun setModelsText(context: Context, text: String) {
        prefs(context).edit().putString(KEY_MODELS, text.trim()).apply()
    }

    /** Defaults to dark. */
    fun darkMode(context: Context): Boolean = prefs(context).getBoolean(KEY_DARK, true)

    fun setDarkMode(context: Context, dark: Boolean) {
        prefs(context).edit().putBoolean(KEY_DARK, dark).apply()
    }

    /** The half-written message. */
    fun draft(context: Context): String = prefs(context).getString(KEY_DRAFT, "") ?: ""

    fun setDraft(context: Context, text: String) {
        prefs(context).edit().putString(KEY_DRAFT, text).apply()
    }

    /** Text-to-speech; off by default. */
    fun speakerOn(context: Context): Boolean = prefs(context).getBoolean(KEY_SPEAKER, false)

    fun setSpeakerOn(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_SPEAKER, on).apply()
    }

    /**
     * Splits on commas, trims, drops blanks and keeps the first of any duplicates; e.g. " a, ,b,a
     * " gives [a, b]. If nothing remains, the default list is split and returned instead.
     */
    fun models(context: Context): List<String> =
        modelsText(context)
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .ifEmpty { DEFAULT_MODELS.split(",") }
}
