package com.welriza.semaforo

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * Reproducción por voz (TextToSpeech) del resumen del turno.
 *
 * La voz se emite como guía de navegación con contenido de habla y pide foco
 * de audio transitorio con atenuación ("ducking") de la pista externa.
 */
object VozResumen {

    fun decir(c: Context, frase: String) {
        // The application context keeps an Activity from being held by the engine and the 60 s
        // timer.
        val app = c.applicationContext
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val focusReq = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(attrs)
            .build()
        val mainHandler = Handler(Looper.getMainLooper())
        var tts: TextToSpeech? = null
        var abandonado = false
        // Libera el foco de audio y el motor TTS una sola vez.
        fun cerrar() {
            // Done, error and the 60 s timer can all call this; the flag makes every call after
            // the first do nothing.
            if (!abandonado) {
                abandonado = true
                if (focusReq != null) try { am.abandonAudioFocusRequest(focusReq) } catch (_: Exception) {}
                try { tts?.shutdown() } catch (_: Exception) {}
            }
        }
        tts = TextToSpeech(app) { status ->
            if (status != TextToSpeech.SUCCESS) { cerrar(); return@TextToSpeech }
            // If tts is still unassigned here, nothing is spoken and only the 60 s timer releases
            // it.
            val engine = tts ?: return@TextToSpeech
            engine.language = Locale("es", "MX")
            engine.setAudioAttributes(attrs)
            engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                // Posting keeps every cerrar() call on the main looper, the same thread as the
                // timer.
                override fun onDone(utteranceId: String?) { mainHandler.post { cerrar() } }
                @Deprecated("API de TTS") override fun onError(utteranceId: String?) { mainHandler.post { cerrar() } }
                override fun onError(utteranceId: String?, errorCode: Int) { mainHandler.post { cerrar() } }
            })
            if (focusReq != null) try { am.requestAudioFocus(focusReq) } catch (_: Exception) {}
            // QUEUE_FLUSH drops any speech still queued on this engine.
            engine.speak(frase, TextToSpeech.QUEUE_FLUSH, null, "resumen_turno")
        }
        // Cierre de seguridad a los 60 s aunque el motor no avise del final.
        mainHandler.postDelayed({ cerrar() }, 60_000)
    }

}
