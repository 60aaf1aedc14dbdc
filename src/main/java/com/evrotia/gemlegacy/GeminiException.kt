package com.evrotia.gemlegacy

/** A failed Gemini request; the message is meant to be shown to the user as is. */
class GeminiException(message: String) : Exception(message)
