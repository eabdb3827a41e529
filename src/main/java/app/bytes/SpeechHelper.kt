/*
 * Wraps one shared TextToSpeech engine reached through instance. init must run before speak,
 * because speak reads the lateinit field unguarded and would throw, while stop and shutdown check
 * isInitialized first. The language is picked asynchronously once the engine reports its init
 * status.
 */
package app.bytes

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale
import kotlin.LazyThreadSafetyMode.SYNCHRONIZED

class SpeechHelper private constructor() {
    private lateinit var mTextToSpeech: TextToSpeech

    fun init(context: Context) {
        mTextToSpeech = TextToSpeech(context) { onTtsInit(it) }
    }

    private fun onTtsInit(status: Int) {
        // On any status other than SUCCESS no language is set and the engine keeps its own
        // default.
        if (status == TextToSpeech.SUCCESS) {
            val result = mTextToSpeech.setLanguage(Locale.CHINA)
            // fall back to the device locale unless Chinese is fully available
            if (result != TextToSpeech.LANG_COUNTRY_AVAILABLE && result != TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                mTextToSpeech.setLanguage(Locale.getDefault())
            }
        }
    }

    fun speak(txt: String) {
        if (txt.isBlank()) return
        if (mTextToSpeech.isSpeaking) {
            mTextToSpeech.stop()
        }
        // QUEUE_FLUSH drops queued utterances, so only the newest text plays.
        mTextToSpeech.speak(txt, TextToSpeech.QUEUE_FLUSH, null, null)
    }

    fun stop() {
        if (this::mTextToSpeech.isInitialized) {
            if (mTextToSpeech.isSpeaking) {
                mTextToSpeech.stop()
            }
        }
    }

    fun shutdown() {
        if (!this::mTextToSpeech.isInitialized) return
        mTextToSpeech.shutdown()
    }

    companion object {
        private val instanceLazy = lazy(SYNCHRONIZED) {
            SpeechHelper()
        }
        val instance by instanceLazy
    }
}
