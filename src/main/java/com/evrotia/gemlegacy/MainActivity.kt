/*
 * Runs the app's single chat screen, keeping the conversation in memory, drawing it as views and
 * saving it to a JSON file. Typed messages, camera or gallery photos, and finished voice-call
 * utterances all go through askGemini, which calls GeminiClient on a worker thread and hands the
 * result back on the UI thread. A successful reply then goes through commit, which appends to the
 * log, trims old photo bytes and saves. The busy flag, set around typed requests, blocks
 * attachments, clearing, editing and calls until the answer arrives. A voice call runs through a
 * VoiceCall object, whose listener updates the call overlay and starts a chat turn for each
 * finished utterance.
 */
package com.evrotia.gemlegacy

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import java.io.File
import java.io.FileOutputStream

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Views are bound once in onCreate, and all later work happens in private methods triggered by
 * their click listeners, activity results and VoiceCall callbacks.
 */
class MainActivity : Activity() {

    /**
     * Holds, in display order, bubbles, Edit links, chips and the thinking bubble; editMessage
     * finds a user bubble by its tag and cuts the list from there to the end.
     */
    private lateinit var chatContainer: LinearLayout
    private lateinit var promptInput: EditText
    private lateinit var sendButton: ImageButton
    private lateinit var cameraButton: ImageButton
    private lateinit var galleryButton: ImageButton
    private lateinit var clearButton: ImageButton
    private lateinit var settingsButton: ImageButton
    private lateinit var callButton: ImageButton
    private lateinit var scrollView: ScrollView
    private lateinit var attachmentRow: View
    private lateinit var attachmentThumb: ImageView
    private lateinit var removePhotoButton: Button

    private lateinit var callOverlay: View
    private lateinit var callStatus: TextView
    private lateinit var callCaption: TextView
    private lateinit var callSpeakerButton: ImageButton
    private lateinit var callEndButton: ImageButton
    private lateinit var callAvatar: ImageView

    /**
     * Replaced by refreshClient during onCreate and again on every onResume, so requests always
     * use the key and model list currently stored in Prefs.
     */
    private var client = GeminiClient("", Prefs.DEFAULT_MODELS.split(","))
    /**
     * Conversation history sent to the model, in order; commit always appends a user entry
     * followed by a model entry, so it normally alternates user and model.
     */
    private val log = ArrayList<Entry>()
    /**
     * JPEG bytes waiting to go out with the next send; set by loadAttachment or editMessage and
     * cleared by clearAttachment.
     */
    private var pendingJpeg: ByteArray? = null
    /**
     * Absolute path of the file the camera app was asked to write; kept in the saved instance
     * state so the result can still be found if the activity is recreated while the camera is
     * open.
     */
    private var capturePath: String? = null
    /**
     * True only while a typed message waits for its answer; voice-call turns never set it.
     */
    private var busy = false
    private var thinkingView: TextView? = null

    private var call: VoiceCall? = null
    private var callSpeakerOn = false
    /**
     * Theme applied in onCreate; onResume compares it with Prefs to decide whether to recreate the
     * activity.
     */
    private var appliedDark = true

    /**
     * role is "user" or "model" and is sent to the model as is; photo stays true after commit
     * frees jpeg, so toContent can still mention the photo.
     */
    private class Entry(
        val role: String,
        val text: String,
        val photo: Boolean,
        var jpeg: ByteArray?
    )

    private val handler = Handler(Looper.getMainLooper())
    private var dots = 0
    /**
     * Cycles the dot count 1, 2, 3, 1: dots % 3 + 1 maps 1 to 2, 2 to 3 and 3 to 1. It reposts
     * itself every 450 ms until hideThinking removes it.
     */
    private val dotTicker = object : Runnable {
        override fun run() {
            dots = dots % 3 + 1
            thinkingView?.text = getString(R.string.thinking) + ".".repeat(dots)
            handler.postDelayed(this, 450)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and setContentView so the inflated layout
        // and theme attributes use it.
        appliedDark = Prefs.darkMode(this)
        setTheme(if (appliedDark) R.style.Theme_GemLegacy_Dark else R.style.Theme_GemLegacy_Light)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        chatContainer = findViewById(R.id.chatContainer)
        promptInput = findViewById(R.id.promptInput)
        sendButton = findViewById(R.id.sendButton)
        cameraButton = findViewById(R.id.cameraButton)
        galleryButton = findViewById(R.id.galleryButton)
        clearButton = findViewById(R.id.clearButton)
        scrollView = findViewById(R.id.scrollView)
        attachmentRow = findViewById(R.id.attachmentRow)
        attachmentThumb = findViewById(R.id.attachmentThumb)
        removePhotoButton = findViewById(R.id.removePhotoButton)
        callButton = findViewById(R.id.callButton)
        callOverlay = findViewById(R.id.callOverlay)
        callStatus = findViewById(R.id.callStatus)
        callCaption = findViewById(R.id.callCaption)
        callSpeakerButton = findViewById(R.id.callSpeakerButton)
        callEndButton = findViewById(R.id.callEndButton)
        callAvatar = findViewById(R.id.callAvatar)
        settingsButton = findViewById(R.id.settingsButton)
        // Restored here so a camera result delivered to a recreated activity can still locate and
        // load the photo.
        capturePath = savedInstanceState?.getString(STATE_CAPTURE_PATH)

        sendButton.setOnClickListener { send() }
        cameraButton.setOnClickListener { launchCamera() }
        galleryButton.setOnClickListener { launchGallery() }
        clearButton.setOnClickListener { confirmClear() }
        removePhotoButton.setOnClickListener { clearAttachment() }
        callButton.setOnClickListener { startCall() }
        callEndButton.setOnClickListener { endCall() }
        callSpeakerButton.setOnClickListener { toggleSpeaker() }
        settingsButton.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // loadChat must fill the log before showSavedChat draws it; an empty log makes
        // showSavedChat show the welcome and chips instead.
        loadChat()
        showSavedChat()
        refreshClient()
        // The draft comes from onPause; setting the selection to its length puts the cursor after
        // the restored text.
        val draft = Prefs.draft(this)
        if (draft.isNotEmpty()) {
            promptInput.setText(draft)
            promptInput.setSelection(draft.length)
        }
    }

    override fun onResume() {
        super.onResume()
        // Changed theme in settings: restart to apply it.
        if (Prefs.darkMode(this) != appliedDark) {
            recreate()
            return
        }
        refreshClient()
    }

    /**
     * Built fresh each time so a key or model list changed in SettingsActivity takes effect on
     * return.
     */
    private fun refreshClient() {
        client = GeminiClient(Prefs.apiKey(this), Prefs.models(this))
    }

    private fun hasKey(): Boolean = Prefs.apiKey(this).isNotEmpty()

    /**
     * Adds a system bubble and a chip; tapping the chip removes it and opens settings.
     */
    private fun promptForKey() {
        addBubble(getString(R.string.need_key), SYSTEM)
        addChip(getString(R.string.open_settings)) {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    override fun onPause() {
        super.onPause()
        // Save whatever was typed so it survives leaving the app.
        Prefs.setDraft(this, promptInput.text.toString())
        // Never leave the mic and speaker running in the background.
        if (call != null) endCall()
    }

    /**
     * While a call is running, Back only ends the call and keeps the activity open.
     */
    override fun onBackPressed() {
        if (call != null) {
            endCall()
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending post on this handler, including the dot and pulse
        // tickers, so none of them touch views after destruction.
        handler.removeCallbacksAndMessages(null)
        call?.end()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_CAPTURE_PATH, capturePath)
    }

    // --- persistent history ---

    private fun chatFile() = File(filesDir, "chat.json")

    /**
     * Only role, text and the photo flag are written, for at most MAX_SAVED (100) newest entries;
     * photo bytes are never stored, so restored photo entries always have jpeg null. With 130
     * entries, indices 30 to 129 are written.
     */
    private fun saveChat() {
        try {
            val arr = JSONArray()
            for (e in log.takeLast(MAX_SAVED)) {
                arr.put(
                    JSONObject()
                        .put("role", e.role)
                        .put("text", e.text)
                        .put("photo", e.photo)
                )
            }
            chatFile().writeText(arr.toString())
        } catch (_: Exception) {
            // History is best effort; never crash the chat over it.
        }
    }

    /**
     * Any read or parse failure empties the log, so a damaged file starts a fresh chat instead of
     * a partial one.
     */
    private fun loadChat() {
        try {
            val file = chatFile()
            if (!file.exists()) return
            val arr = JSONArray(file.readText())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                log.add(Entry(o.getString("role"), o.getString("text"), o.optBoolean("photo", false), null))
            }
        } catch (_: Exception) {
            log.clear()
        }
        // Only complete turns are restorable: model history must start with
        // the user and end with the assistant.
        while (log.isNotEmpty() && log[0].role != "user") log.removeAt(0)
        // Example: saved roles [model, user, model, user] first lose the leading model entry,
        // leaving three, and the odd count then drops the trailing user.
        if (log.size % 2 != 0) log.removeAt(log.size - 1)
    }

    /**
     * Rebuilds bubbles from the log the same way send and askGemini draw them: user entries with a
     * photo get the "[photo] " prefix, and model text goes through renderMarkdown.
     */
    private fun showSavedChat() {
        if (log.isEmpty()) {
            showWelcome()
            return
        }
        for (e in log) {
            if (e.role == "user") {
                val shown = if (e.photo) "[photo] " + e.text else e.text
                addUserBubble(shown, e)
            } else {
                addBubble(renderMarkdown(e.text), GEMINI)
            }
        }
    }

    private fun confirmClear() {
        // Clearing is refused while a typed request is pending; setBusy also disables the clear
        // button then.
        if (busy) return
        AlertDialog.Builder(this)
            .setMessage(R.string.clear_confirm)
            .setPositiveButton(R.string.delete) { _, _ -> clearChat() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Removes both the in-memory and the saved history, every view including chips, and any
     * pending photo, then shows the welcome again.
     */
    private fun clearChat() {
        log.clear()
        chatFile().delete()
        chatContainer.removeAllViews()
        clearAttachment()
        showWelcome()
    }

    /**
     * Without a key, the welcome is followed by the settings prompt; with one, three suggestion
     * chips each fill the input and send at once.
     */
    private fun showWelcome() {
        if (!hasKey()) {
            addBubble(getString(R.string.welcome), GEMINI)
            promptForKey()
            return
        }
        addBubble(getString(R.string.welcome), GEMINI)
        for (id in intArrayOf(R.string.chip_1, R.string.chip_2, R.string.chip_3)) {
            val text = getString(id)
            addChip(text) {
                promptInput.setText(text)
                send()
            }
        }
    }

    // --- camera ---

    private fun launchCamera() {
        if (busy) return
        // A null directory means there is nowhere to write the capture, so the user is told and
        // nothing launches.
        val dir = PhotoProvider.photoDir(this)
        if (dir == null) {
            Toast.makeText(this, R.string.no_storage, Toast.LENGTH_LONG).show()
            return
        }
        // A timestamped name makes each capture a new file; the path is stored before launching
        // because only it links the result back to the file.
        val target = File(dir, "capture_" + System.currentTimeMillis() + ".jpg")
        capturePath = target.absolutePath

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val uri = PhotoProvider.uriFor(this, target)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // Grant access through ClipData too.
            intent.clipData = ClipData.newRawUri("", uri)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(target))
        }
        try {
            startActivityForResult(intent, REQ_CAMERA)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_camera, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * GET_CONTENT with the openable category yields a content URI that contentResolver can stream;
     * the chooser lets the user pick the app.
     */
    private fun launchGallery() {
        if (busy) return
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        try {
            startActivityForResult(
                Intent.createChooser(intent, getString(R.string.gallery)),
                REQ_GALLERY
            )
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_gallery, Toast.LENGTH_LONG).show()
        }
    }

    /** Copies a picked image from the user's content URI into the cache. */
    private fun copyPickedImage(uri: Uri): File? {
        val out = File(cacheDir, "pick_" + System.currentTimeMillis() + ".jpg")
        // A null stream returns null, which loadAttachment treats as a failed photo.
        val input = contentResolver.openInputStream(uri) ?: return null
        // use closes both streams even if the copy throws; the exception then reaches
        // loadAttachment's catch.
        input.use { i -> FileOutputStream(out).use { o -> i.copyTo(o) } }
        return out
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQ_CAMERA -> {
                // The path is read and cleared first, so a later result can never reuse it; a
                // cancelled or empty capture has its file deleted.
                val path = capturePath
                capturePath = null
                if (path != null) {
                    val photo = File(path)
                    // The length check rejects a file that exists but that the camera app never
                    // filled, even when it reported RESULT_OK.
                    if (resultCode == RESULT_OK && photo.exists() && photo.length() != 0L) {
                        loadAttachment { photo }
                    } else {
                        photo.delete()
                    }
                }
            }
            REQ_GALLERY -> {
                val uri = data?.data
                if (resultCode == RESULT_OK && uri != null) {
                    // Do the copy on the worker thread.
                    loadAttachment { copyPickedImage(uri) }
                }
            }
        }
    }

    /** Turns a picked/taken photo into the single pending attachment. */
    private fun loadAttachment(source: () -> File?) {
        // The copy, decode and scaling all run off the UI thread; pendingJpeg and the views change
        // only inside runOnUiThread.
        Thread {
            var file: File? = null
            // source runs inside the try, so a failed copy or decode ends as a null jpeg and the
            // failure toast.
            val jpeg: ByteArray? = try {
                file = source()
                if (file != null) ImageUtils.toScaledJpeg(file.absolutePath) else null
            } catch (_: Exception) {
                null
            }
            // The source file, whether a capture or a cache copy, is deleted in every case; only
            // the scaled bytes are kept.
            file?.delete()
            val thumb = if (jpeg != null) ImageUtils.thumbnail(jpeg) else null
            runOnUiThread {
                // The activity may have finished while the thread ran, so the result is dropped
                // instead of touching its views.
                if (isFinishing) return@runOnUiThread
                if (jpeg == null) {
                    Toast.makeText(this, R.string.photo_failed, Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                // A new photo replaces any pending one, so there is at most one attachment.
                pendingJpeg = jpeg
                attachmentThumb.setImageBitmap(thumb)
                attachmentRow.visibility = View.VISIBLE
            }
        }.start()
    }

    private fun clearAttachment() {
        pendingJpeg = null
        attachmentThumb.setImageBitmap(null)
        attachmentRow.visibility = View.GONE
    }

    // --- chat ---

    private fun send() {
        if (busy) return
        if (!hasKey()) {
            promptForKey()
            return
        }

        // Example: whitespace-only text with a photo becomes the default photo prompt; no text and
        // no photo sends nothing.
        var text = promptInput.text.toString().trim()
        val jpeg = pendingJpeg
        if (text.isEmpty() && jpeg == null) return
        if (text.isEmpty()) text = getString(R.string.default_photo_prompt)

        // The entry is not added to the log here: commit adds it only when an answer arrives, so a
        // failed request leaves the log unchanged.
        val entry = Entry("user", text, jpeg != null, jpeg)
        addUserBubble(if (jpeg != null) "[photo] $text" else text, entry)
        promptInput.setText("")
        clearAttachment()

        // busy is set before the request thread starts, so a second tap cannot send the same
        // message twice.
        setBusy(true)
        showThinking()

        // The callback runs on the UI thread; it always removes the thinking bubble and clears
        // busy, whether it shows the answer or the error.
        askGemini(entry, voice = false) { answer, error ->
            hideThinking()
            if (answer != null) {
                commit(entry, answer)
                addBubble(renderMarkdown(answer), GEMINI)
            } else {
                addBubble("Error: $error", ERROR)
            }
            setBusy(false)
        }
    }

    /** Sends [pending] plus the recent history; [voice] swaps in the spoken style. */
    private fun askGemini(
        pending: Entry,
        voice: Boolean,
        onResult: (String?, String?) -> Unit
    ) {
        // log + pending builds a new list, so the worker thread reads this snapshot rather than
        // the live log.
        val history = log + pending
        // Only the last seven entries are sent.
        val recent = history.takeLast(7)
        Thread {
            var answer: String? = null
            var error: String? = null
            try {
                // toContent runs on the worker thread, base64-encoding any photo bytes; only voice
                // turns pass VOICE_PROMPT as the style prompt.
                answer = client.generate(recent.map { toContent(it) }, if (voice) VOICE_PROMPT else null)
            } catch (e: GeminiException) {
                error = e.message
            } catch (e: Exception) {
                // Errors other than GeminiException get a prefix, and the exception class name
                // stands in when there is no message.
                error = "Unexpected error: " + (e.message ?: e.javaClass.simpleName)
            }
            runOnUiThread {
                // The result is dropped if the activity is finishing, so the callback never
                // touches a closing screen.
                if (!isFinishing) onResult(answer, error)
            }
        }.start()
    }

    /** Records a completed exchange and frees the photo bytes of older entries. */
    private fun commit(entry: Entry, answer: String) {
        // User then model entries are always appended together, which keeps the alternation that
        // loadChat and askGemini's window depend on.
        log.add(entry)
        log.add(Entry("model", answer, false, null))
        // Only the four newest entries keep their photo bytes; older ones
        // keep just the fact that a photo was there.
        for (i in 0 until log.size - 4) log[i].jpeg = null
        // The history is saved after every completed exchange, so nothing newer than the last
        // answer is ever lost.
        saveChat()
    }

    // --- live voice call ---

    private fun startCall() {
        // No call starts while a typed request is pending or another call is running.
        if (busy || call != null) return
        if (!hasKey()) {
            promptForKey()
            return
        }
        // From M, the microphone needs a runtime grant; the request's answer arrives in
        // onRequestPermissionsResult, which starts the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_AUDIO)
            return
        }
        beginCall()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_AUDIO) return
        // An empty result, as when the request is interrupted, counts as a denial.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            beginCall()
        } else {
            Toast.makeText(this, R.string.no_mic, Toast.LENGTH_LONG).show()
        }
    }

    private fun beginCall() {
        // The speaker preference drives both the button state and the new call before it starts.
        callSpeakerOn = Prefs.speakerOn(this)
        callSpeakerButton.isActivated = callSpeakerOn
        callCaption.text = ""
        callStatus.setText(R.string.call_connecting)
        callOverlay.visibility = View.VISIBLE
        // Keeps the screen on for the whole call; endCall clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // call is assigned before start, so listener callbacks and toggleSpeaker already see the
        // running call.
        val newCall = VoiceCall(this, callListener)
        call = newCall
        newCall.setSpeaker(callSpeakerOn)
        newCall.start()
    }

    private fun endCall() {
        // call is nulled before end(), so repeated calls from onFatal, onPause, Back or the end
        // button find null and return.
        val running = call ?: return
        call = null
        running.end()
        setPulse(false)
        callOverlay.visibility = View.GONE
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The spoken conversation is in the transcript: show it when done.
        scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
    }

    private fun toggleSpeaker() {
        // The new setting is saved for the next call and applied to the running one if there is
        // one.
        callSpeakerOn = !callSpeakerOn
        Prefs.setSpeakerOn(this, callSpeakerOn)
        call?.setSpeaker(callSpeakerOn)
        callSpeakerButton.isActivated = callSpeakerOn
    }

    /** One finished utterance: show it, ask Gemini, speak the reply. */
    private fun callTurn(text: String) {
        // Voice turns neither check nor set busy; the entry reaches the log only through commit on
        // success.
        callCaption.text = "You: $text"
        val entry = Entry("user", text, false, null)
        addUserBubble(text, entry)

        askGemini(entry, voice = true) { answer, error ->
            if (answer != null) {
                commit(entry, answer)
                addBubble(renderMarkdown(answer), GEMINI)
                // The call may have ended while waiting; the answer is then still logged and shown
                // but not spoken.
                val running = call
                if (running != null) {
                    callCaption.text = renderMarkdown(answer)
                    running.speak(answer)
                }
            } else {
                addBubble("Error: $error", ERROR)
                callCaption.text = "Error: $error"
                // On failure the running call is asked to resume listening instead of speaking.
                call?.resumeListening()
            }
        }
    }

    @Throws(JSONException::class)
    private fun toContent(e: Entry): JSONObject {
        // Builds one content object with an optional inline_data part followed by a text part;
        // NO_WRAP keeps the base64 free of line breaks inside the JSON string.
        val parts = JSONArray()
        val jpeg = e.jpeg
        if (jpeg != null) {
            val inline = JSONObject()
                .put("mime_type", "image/jpeg")
                .put("data", Base64.encodeToString(jpeg, Base64.NO_WRAP))
            parts.put(JSONObject().put("inline_data", inline))
        }
        // The photo bytes were freed: tell the model one was there.
        val text = if (e.photo && jpeg == null) getString(R.string.photo_gone) + " " + e.text else e.text
        parts.put(JSONObject().put("text", text))
        return JSONObject().put("role", e.role).put("parts", parts)
    }

    /**
     * onHeard only updates the caption, while onUserSaid starts a full turn through callTurn.
     */
    private val callListener = object : VoiceCall.Listener {
        override fun onState(state: VoiceCall.State) {
            // Each of the three active states has its own status color; STARTING falls back to the
            // default.
            callStatus.setTextColor(
                when (state) {
                    VoiceCall.State.LISTENING -> 0xFF66BB6A.toInt()
                    VoiceCall.State.THINKING -> 0xFFFFB74D.toInt()
                    VoiceCall.State.SPEAKING -> 0xFF64B5F6.toInt()
                    else -> 0xFFBBBBBB.toInt()
                }
            )
            // The avatar swells only while listening.
            setPulse(state == VoiceCall.State.LISTENING)
            callStatus.setText(
                when (state) {
                    VoiceCall.State.LISTENING -> R.string.call_listening
                    VoiceCall.State.THINKING -> R.string.call_thinking
                    VoiceCall.State.SPEAKING -> R.string.call_speaking
                    VoiceCall.State.STARTING -> R.string.call_connecting
                }
            )
        }

        override fun onHeard(text: String) {
            callCaption.text = "You: $text"
        }

        override fun onUserSaid(text: String) {
            callTurn(text)
        }

        // The message is kept in the chat as an error bubble, toasted, and the call is then torn
        // down through endCall.
        override fun onFatal(message: String) {
            addBubble(message, ERROR)
            Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
            endCall()
        }
    }

    /**
     * Checked by pulseTicker on every run, so turning it off stops the cycle at the next tick.
     */
    private var pulsing = false
    /**
     * Alternates the avatar between 1.08 and 1.0 scale every 700 ms, the same as the animation
     * length, so each grow runs straight into the next shrink.
     */
    private val pulseTicker = object : Runnable {
        private var big = false
        override fun run() {
            if (!pulsing) return
            big = !big
            val scale = if (big) 1.08f else 1.0f
            callAvatar.animate().scaleX(scale).scaleY(scale).setDuration(700).start()
            handler.postDelayed(this, 700)
        }
    }

    /**
     * The early return means repeated LISTENING states don't restart the cycle, and removing the
     * ticker before posting keeps only one running; turning off eases the avatar back to 1.0 in
     * 200 ms.
     */
    private fun setPulse(on: Boolean) {
        if (on == pulsing) return
        pulsing = on
        handler.removeCallbacks(pulseTicker)
        if (on) {
            handler.post(pulseTicker)
        } else {
            callAvatar.animate().scaleX(1f).scaleY(1f).setDuration(200).start()
        }
    }

    /**
     * Disables every button whose action busy also blocks, so the controls match what the code
     * allows.
     */
    private fun setBusy(value: Boolean) {
        busy = value
        sendButton.isEnabled = !value
        cameraButton.isEnabled = !value
        galleryButton.isEnabled = !value
        clearButton.isEnabled = !value
        callButton.isEnabled = !value
    }

    /**
     * The first frame shows one dot at once; dotTicker takes over after 450 ms.
     */
    private fun showThinking() {
        dots = 1
        thinkingView = addBubble(getString(R.string.thinking) + ".", SYSTEM)
        handler.postDelayed(dotTicker, 450)
    }

    private fun hideThinking() {
        handler.removeCallbacks(dotTicker)
        thinkingView?.let { chatContainer.removeView(it) }
        thinkingView = null
    }

    // --- rendering ---

    /**
     * A tappable suggestion chip; it removes itself when tapped and then
     * runs [onClick].
     */
    private fun addChip(label: String, onClick: () -> Unit) {
        // Drawn from theme attributes, so the chip follows the light or dark theme chosen in
        // onCreate.
        val chip = TextView(this)
        chip.text = label
        chip.textSize = 14f
        chip.setTextColor(themeColor(R.attr.gemText))
        chip.setBackgroundResource(themeDrawable(R.attr.gemPill))
        chip.setPadding(dp(14), dp(8), dp(14), dp(8))
        // The chip removes itself before running onClick, so each chip acts at most once.
        chip.setOnClickListener {
            chatContainer.removeView(chip)
            onClick()
        }
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        lp.gravity = Gravity.LEFT
        lp.topMargin = dp(4)
        lp.bottomMargin = dp(4)
        chatContainer.addView(chip, lp)
        scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * kind picks the background and alignment; only SYSTEM uses the theme text color, and the
     * other kinds use white.
     */
    private fun addBubble(text: CharSequence, kind: Int): TextView {
        val bubble = TextView(this)
        bubble.text = text
        bubble.textSize = 16f
        bubble.setTextColor(if (kind == SYSTEM) themeColor(R.attr.gemText) else 0xFFFFFFFF.toInt())
        // Selectable text: long-press copies a bubble.
        bubble.setTextIsSelectable(true)
        bubble.setBackgroundResource(
            when (kind) {
                USER -> R.drawable.bubble_user
                GEMINI -> R.drawable.bubble_gemini
                ERROR -> R.drawable.bubble_error
                else -> themeDrawable(R.attr.gemBubbleSystem)
            }
        )
        bubble.setPadding(dp(12), dp(8), dp(12), dp(8))

        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // User bubbles sit on the right with a 48 dp left margin; all other kinds sit on the left
        // with the margin on the right.
        if (kind == USER) {
            lp.gravity = Gravity.RIGHT
            lp.leftMargin = dp(48)
        } else {
            lp.gravity = Gravity.LEFT
            lp.rightMargin = dp(48)
        }
        lp.topMargin = dp(4)
        lp.bottomMargin = dp(4)
        chatContainer.addView(bubble, lp)
        // The scroll is posted so it runs after layout has measured the new bubble.
        scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
        return bubble
    }

    /** User message bubble plus a right-aligned "Edit" link under it. */
    private fun addUserBubble(text: CharSequence, entry: Entry) {
        // The bubble and its Edit link share the same entry as tag; editMessage stops at the first
        // match, which is the bubble.
        addBubble(text, USER).tag = entry

        val edit = TextView(this)
        edit.text = getString(R.string.edit)
        edit.textSize = 12f
        edit.setTextColor(themeColor(R.attr.gemTextSecondary))
        edit.setPadding(dp(14), dp(4), dp(6), dp(6))
        edit.tag = entry
        edit.setOnClickListener { editMessage(entry) }
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        lp.gravity = Gravity.RIGHT
        chatContainer.addView(edit, lp)
    }

    /** Pulls a sent message back into the input for editing. */
    private fun editMessage(entry: Entry) {
        // Editing is refused while a request is pending or a call is running, because either would
        // add to the history being cut.
        if (busy || call != null) return

        // The bubble, its Edit link, and everything after it are dropped:
        // the history must end at the edited message for the answer to
        // come out right.
        var index = -1
        for (i in 0 until chatContainer.childCount) {
            // Entry does not override equals, so this compares identity and matches only views
            // made for this exact entry.
            if (chatContainer.getChildAt(i).tag == entry) {
                index = i
                break
            }
        }
        if (index < 0) return
        // Example: with the bubble at child 6 of 10, children 6 to 9 are removed, taking its Edit
        // link, the answer and everything after.
        chatContainer.removeViews(index, chatContainer.childCount - index)

        // The search is by identity; removing from the end down to i drops the entry and every
        // later turn. An entry whose request failed never reached the log, so the log stays as it
        // is.
        val i = log.indexOf(entry)
        if (i >= 0) {
            while (log.size > i) log.removeAt(log.size - 1)
            saveChat()
        }

        promptInput.setText(entry.text)
        promptInput.setSelection(promptInput.text.length)

        val jpeg = entry.jpeg
        if (jpeg != null) {
            // Photo still in memory: the whole question stays editable.
            pendingJpeg = jpeg
            attachmentThumb.setImageBitmap(ImageUtils.thumbnail(jpeg))
            attachmentRow.visibility = View.VISIBLE
        } else if (entry.photo) {
            Toast.makeText(this, R.string.photo_not_saved, Toast.LENGTH_LONG).show()
        }
        promptInput.requestFocus()
        val keyboard = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.showSoftInput(promptInput, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Returns the raw data of the resolved attribute, so it suits color attributes; themeDrawable
     * returns the resource id instead.
     */
    private fun themeColor(attr: Int): Int {
        val typedValue = TypedValue()
        theme.resolveAttribute(attr, typedValue, true)
        return typedValue.data
    }

    private fun themeDrawable(attr: Int): Int {
        val typedValue = TypedValue()
        theme.resolveAttribute(attr, typedValue, true)
        return typedValue.resourceId
    }

    /**
     * Rounds to the nearest pixel: 5 dp at density 1.5 gives 7.5 + 0.5 = 8.
     */
    private fun dp(value: Int): Int {
        val scale = resources.displayMetrics.density
        return (value * scale + 0.5f).toInt()
    }

    /**
     * Tiny formatter for Gemini's answers: ** bold **, * bullets, # headings.
     */
    private fun renderMarkdown(src: String): CharSequence {
        // Processes line by line, rejoining with newlines; lines that are neither bullets nor
        // headings keep their original leading whitespace.
        val out = SpannableStringBuilder()
        val lines = src.split("\n")
        for ((i, raw) in lines.withIndex()) {
            if (i > 0) out.append('\n')
            var line = raw.trimStart()
            var headingStart = -1
            // Example: "  * item" becomes "• item"; the marker and its space are replaced by a
            // bullet.
            if (line.startsWith("* ") || line.startsWith("- ")) {
                line = "\u2022 " + line.substring(2)
            } else if (line.startsWith("#")) {
                // Example: "## Title" becomes "Title" with the whole line bold; headingStart marks
                // where the line begins in out.
                line = line.trimStart('#').trim()
                headingStart = out.length
            } else {
                line = raw
            }
            appendWithBold(out, line)
            if (headingStart >= 0) {
                out.setSpan(StyleSpan(Typeface.BOLD), headingStart, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return out
    }

    private fun appendWithBold(out: SpannableStringBuilder, line: String) {
        // Example: "a **b** c" appends "a ", a bold "b", then " c"; an unpaired "**", as in "x
        // **y", is copied literally.
        var pos = 0
        while (pos < line.length) {
            val start = line.indexOf("**", pos)
            val end = if (start < 0) -1 else line.indexOf("**", start + 2)
            if (start < 0 || end < 0) {
                out.append(line, pos, line.length)
                return
            }
            out.append(line, pos, start)
            val boldStart = out.length
            out.append(line, start + 2, end)
            out.setSpan(StyleSpan(Typeface.BOLD), boldStart, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Continues after the closing marker, so several bold runs on one line are all
            // handled.
            pos = end + 2
        }
    }

    companion object {
        /**
         * Upper bound on entries written to chat.json.
         */
        private const val MAX_SAVED = 100

        private const val STATE_CAPTURE_PATH = "capture_path"
        /**
         * Request codes let onActivityResult and onRequestPermissionsResult tell the camera,
         * gallery and microphone replies apart.
         */
        private const val REQ_CAMERA = 1001
        private const val REQ_GALLERY = 1002
        private const val REQ_AUDIO = 1003

        // Style prompt for the live voice call.
        private const val VOICE_PROMPT =
            "You are on a live voice call with the user. Talk the way a " +
            "friendly person does on the phone: short and natural, one to " +
            "three sentences unless they ask for more. Use plain spoken " +
            "language only - no markdown, no lists, no asterisks, no " +
            "emojis. If what they said seems cut off or unclear, ask " +
            "briefly. Reply in the language the user is speaking."

        /**
         * Bubble kinds for addBubble; they choose the background, text color and alignment.
         */
        private const val USER = 0
        private const val GEMINI = 1
        private const val SYSTEM = 2
        private const val ERROR = 3
    }
}
