/*
 * Robolectric tests for small Android helpers: default logger methods, keyed handler messages,
 * reused toasts, text-to-speech setup, JPEG capture of a view, unit conversion, string and list
 * extensions, and the choice of cache directory. Each test drives a helper and reads the outcome
 * from a Robolectric shadow or a recording stub.
 */
package helpers

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.bytes.CacheDirectory
import app.bytes.SpeechHelper
import app.bytes.ToastUtils
import app.bytes.captureViewJpegBytes
import app.bytes.dpToPx
import app.bytes.getIntValue
import app.bytes.isHostname
import app.bytes.isIpv4
import app.bytes.minAdjacentDiff
import app.bytes.nearestDiff
import app.bytes.resendMessageDelayedKeyed
import app.bytes.spToPx
import log.Logger
import logging.LogLevel
import logging.replaceMessageDelayedKeyed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class AndroidHelpersTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun loggerDefaultsPrintOnlyInTheirPrintForms() {
        val calls = mutableListOf<String>()
        // Records which of the two overridden methods each default method reaches, along with its
        // arguments.
        val logger = object : Logger {
            override fun log(level: LogLevel, tag: String, content: String, throwable: Throwable?) { calls += "log $level $tag $content" }
            override fun logThrowable(level: LogLevel, tag: String, content: String, throwable: Throwable?) { calls += "print $level $tag $content" }
        }
        logger.infoTagged("T", "a")
        assertEquals(listOf("log INFO T a"), calls)
        calls.clear()
        logger.infoTaggedPrint("T", "b")
        assertEquals(listOf("log INFO T b", "print INFO T b"), calls)
        calls.clear()
        logger.info("c")
        logger.infoPrint("d")
        // The untagged forms pass an empty tag, which leaves two spaces between INFO and the text.
        assertEquals(listOf("log INFO  c", "log INFO  d", "print INFO  d"), calls)
    }

    @Test
    fun handlerExtensionsReplaceOnlyTheSameWhatAndObject() {
        val handled = mutableListOf<Any?>()
        val handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: android.os.Message) { handled += msg.obj }
        }
        // Each helper is called twice with an equal what and obj; the result shows one "a" and one
        // "b", so a second message with the same key does not add another delivery, while "a" and
        // "b" are kept apart because their objects differ.
        handler.resendMessageDelayedKeyed(handler.obtainMessage(1, "a"), 100)
        handler.resendMessageDelayedKeyed(handler.obtainMessage(1, "a"), 100)
        handler.replaceMessageDelayedKeyed(handler.obtainMessage(1, "b"), 100)
        handler.replaceMessageDelayedKeyed(handler.obtainMessage(1, "b"), 100)
        // The main looper is paused, so advancing its clock 200 ms is what delivers the 100 ms
        // messages.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        assertEquals(listOf<Any?>("a", "b"), handled)
    }

    @Test
    fun toastsReuseOneToastAndIgnoreEmptyText() {
        ToastUtils.showShort(context, "门已打开")
        // Empty text shows nothing, so the latest toast still has the earlier text.
        ToastUtils.showShort(context, "")
        assertEquals("门已打开", ShadowToast.getTextOfLatestToast())
        ToastUtils.showCenter(context, "盘点完成")
        assertEquals("盘点完成", ShadowToast.getTextOfLatestToast())
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().gravity)
        ToastUtils.showShort(context, "再次")
        // The same Toast object is shown again instead of a new one being made.
        assertTrue(ToastUtils.shortToast === ShadowToast.getLatestToast())
    }

    @Test
    fun speechFallsBackToTheDefaultLanguageAndSpeaks() {
        SpeechHelper.instance.init(context)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Robolectric does not call the init listener itself, so the test reports SUCCESS.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(Locale.getDefault(), shadowOf(tts).currentLanguage)
        // Blank text is not spoken; only "请关门" reaches the engine.
        SpeechHelper.instance.speak(" ")
        SpeechHelper.instance.speak("请关门")
        assertEquals(listOf("请关门"), shadowOf(tts).spokenTextList)
        SpeechHelper.instance.shutdown()
        assertTrue(shadowOf(tts).isShutdown)
    }

    @Test
    fun viewIsCapturedAsJpeg() {
        val view = TextView(context).apply { text = "A1"; layout(0, 0, 40, 20) }
        val jpeg = captureViewJpegBytes(view)
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
        assertEquals(30, dpToPx(context, 10))
    }

    @Test
    fun extensions() {
        assertEquals(30, 10.dpToPx(context))
        assertEquals(15f, 5f.spToPx(context))
        assertTrue("192.168.1.20".isIpv4())
        assertFalse("256.1.1.1".isIpv4())
        assertTrue("reader-1.local".isHostname())
        assertFalse("-bad".isHostname())
        // 3.7 is truncated to 3.
        assertEquals(3, hashMapOf<String, Any?>("n" to 3.7).getIntValue("n"))
        // Nulls are skipped: 9, 4, 6 give adjacent differences 5 and 2, so the minimum is 2.
        assertEquals(2, listOf(9, null, 4, 6).minAdjacentDiff())
        assertEquals(2, listOf(9, null, 4, 6).nearestDiff(2))
    }

    @Test
    fun cacheDirectoryIsTheExternalCacheOrTheInternalOne() {
        // The external cache directory is used when present; otherwise the internal one is used.
        val expected = (context.externalCacheDir ?: context.cacheDir).absolutePath
        assertEquals(expected, CacheDirectory.getCacheDirPath(context))
    }
}
