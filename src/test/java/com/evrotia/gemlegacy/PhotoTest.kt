package com.evrotia.gemlegacy

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.ImageView

import gemstub.GeminiStub

import java.io.File
import java.io.OutputStream

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhotoTest {

    private lateinit var stub: GeminiStub
    private lateinit var activity: MainActivity
    private val row get() = activity.findViewById<View>(R.id.attachmentRow)

    @Before
    fun setUp() {
        stub = startStub("m1")
        Prefs.setApiKey(app(), KEY)
        Prefs.setModelsText(app(), "m1")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = stub.stop()

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /** A camera-sized photo. */
    private fun writeJpeg(out: OutputStream) = out.use {
        Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }

    /** Plays the camera app: writes the photo through EXTRA_OUTPUT, then answers [result]. */
    private fun capture(result: Int) {
        click(R.id.cameraButton)
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        val uri = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content://com.evrotia.gemlegacy.photos", "${uri.scheme}://${uri.authority}")
        writeJpeg(app().contentResolver.openOutputStream(uri)!!)
        assertTrue(File(PhotoProvider.photoDir(app()), uri.lastPathSegment!!).length() > 0)
        shadowOf(activity).receiveResult(intent, result, null)
    }

    /** Plays the gallery: answers the chooser with [file]. */
    private fun pick(file: File) {
        click(R.id.galleryButton)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val inner = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", inner.action to inner.type)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun pickJpeg() = pick(File(app().cacheDir, "picked.jpg").also { writeJpeg(it.outputStream()) })

    private fun awaitPhoto() = awaitUi {
        row.visibility == View.VISIBLE && activity.findViewById<ImageView>(R.id.attachmentThumb).drawable != null
    }

    private fun sendAndAwait(text: String) {
        sendTyped(activity, text)
        awaitAnswer(activity)
    }

    private fun lastParts() = JSONObject(stub.lastBody).getJSONArray("contents").let {
        it.getJSONObject(it.length() - 1).getJSONArray("parts")
    }

    @Test
    fun cameraPhotoIsScaledShownAndSentWithTheDefaultPrompt() {
        capture(Activity.RESULT_OK)
        awaitPhoto()
        sendAndAwait("")

        assertEquals("[photo] " + app().getString(R.string.default_photo_prompt), chatTexts(activity)[4])
        val inline = lastParts().getJSONObject(0).getJSONObject("inline_data")
        assertEquals("image/jpeg", inline.getString("mime_type"))
        val jpeg = Base64.decode(inline.getString("data"), Base64.DEFAULT)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        assertTrue(maxOf(bounds.outWidth, bounds.outHeight) in 1..1024)
        assertTrue(chatTexts(activity).last().endsWith("Photo: 1024x768 JPEG"))
        assertEquals(View.GONE, row.visibility)
    }

    @Test
    fun cancelledCaptureDeletesItsFile() {
        capture(Activity.RESULT_CANCELED)
        assertEquals(0, PhotoProvider.photoDir(app())!!.listFiles()!!.size)
        assertEquals(View.GONE, row.visibility)
    }

    @Test
    fun galleryPhotoIsShownAndANonImageToastsFailure() {
        pickJpeg()
        awaitPhoto()

        // As on a device, BitmapFactory gives null for data that isn't an image.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        pick(File(app().cacheDir, "notes.txt").also { it.writeText("not a photo") })
        awaitUi { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app().getString(R.string.photo_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun removedPhotoIsNotSent() {
        pickJpeg()
        awaitPhoto()
        click(R.id.removePhotoButton)
        assertEquals(View.GONE, row.visibility)

        sendAndAwait("just text")
        assertEquals(1, lastParts().length())
        assertFalse(lastParts().getJSONObject(0).has("inline_data"))
    }

    @Test
    fun photoOlderThanTheFourNewestEntriesIsSentAsTheGoneNote() {
        pickJpeg()
        awaitPhoto()
        sendAndAwait("look")
        sendAndAwait("two")
        sendAndAwait("three")
        assertTrue(stub.lastBody.contains("inline_data"))
        sendAndAwait("four")
        val first = JSONObject(stub.lastBody).getJSONArray("contents").getJSONObject(0).getJSONArray("parts")
        assertEquals(1, first.length())
        assertEquals(app().getString(R.string.photo_gone) + " look", first.getJSONObject(0).getString("text"))
    }
}
