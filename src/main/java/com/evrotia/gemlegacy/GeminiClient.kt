package com.evrotia.gemlegacy

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Calls the Gemini REST API's generateContent. The models are a fallback list: one that is
 * unknown or unavailable (404, 429, 5xx) hands the request on to the next, while an error that no
 * other model can mend (a bad key, a bad request, the network) ends the call at once.
 *
 * The endpoint is the real API unless the system property gemini.endpoint points elsewhere.
 */
class GeminiClient(private val apiKey: String, private val models: List<String>) {

    /** Returns the text of the first candidate; every failure is a GeminiException. */
    fun generate(contents: List<JSONObject>, systemInstruction: String? = null): String {
        val body = JSONObject().put("contents", JSONArray(contents))
        if (systemInstruction != null) {
            val parts = JSONArray().put(JSONObject().put("text", systemInstruction))
            body.put("systemInstruction", JSONObject().put("parts", parts))
        }
        val payload = body.toString().toByteArray(Charsets.UTF_8)
        var last: GeminiException? = null
        for (model in models) {
            val (code, reply) = try {
                post(model, payload)
            } catch (e: IOException) {
                throw GeminiException("Network error: " + (e.message ?: e.javaClass.simpleName))
            }
            if (code == HttpURLConnection.HTTP_OK) return answerText(reply)
            val error = GeminiException(errorMessage(code, reply))
            if (code != 404 && code != 429 && code < 500) throw error
            last = error
        }
        throw last ?: GeminiException("No model is set.")
    }

    private fun post(model: String, payload: ByteArray): Pair<Int, String> {
        val endpoint = System.getProperty("gemini.endpoint") ?: DEFAULT_ENDPOINT
        val conn = URL("$endpoint/models/$model:generateContent").openConnection() as HttpURLConnection
        if (conn is HttpsURLConnection) conn.sslSocketFactory = LegacyTls.socketFactory()
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("x-goog-api-key", apiKey)
            conn.outputStream.use { it.write(payload) }
            val code = conn.responseCode
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            return code to (stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
        } finally {
            conn.disconnect()
        }
    }

    /** The API's own message where the reply carries one, else the HTTP status. */
    private fun errorMessage(code: Int, reply: String): String =
        try {
            JSONObject(reply).getJSONObject("error").getString("message")
        } catch (e: JSONException) {
            "HTTP $code"
        }

    private fun answerText(reply: String): String {
        val json = try {
            JSONObject(reply)
        } catch (e: JSONException) {
            throw GeminiException("The answer could not be read.")
        }
        val parts = json.optJSONArray("candidates")?.optJSONObject(0)
            ?.optJSONObject("content")?.optJSONArray("parts")
        val text = StringBuilder()
        if (parts != null) for (i in 0 until parts.length()) text.append(parts.optJSONObject(i)?.optString("text").orEmpty())
        if (text.isNotBlank()) return text.toString()
        // A blocked prompt comes back with a reason and no candidates.
        val blocked = json.optJSONObject("promptFeedback")?.optString("blockReason").orEmpty()
        throw GeminiException(if (blocked.isNotEmpty()) "The prompt was blocked ($blocked)." else "The answer was empty.")
    }

    companion object {
        private const val DEFAULT_ENDPOINT = "https://generativelanguage.googleapis.com/v1beta"
    }
}
