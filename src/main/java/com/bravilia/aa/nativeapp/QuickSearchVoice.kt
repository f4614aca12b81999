/*
 * Runs one SpeechRecognizer session at a time. start creates a fresh engine for Russian free-form
 * speech with partial results. stop ends listening and waits for the final result, and finish
 * passes the trimmed best hypothesis to search. recording and awaitingResult are Compose state
 * read by the UI. recognized holds the latest hypothesis, and settled marks that final results
 * have arrived. Callbacks from an engine that is no longer current are dropped, and cancel resets
 * every field.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Оборачивает [SpeechRecognizer] в управляемый жизненный цикл, с которым панель синхронизирует
 * состояние записи, защиту от ответов старой сессии и явную финализацию при уходе поиска.
 */
internal class QuickSearchVoice(
    private val context: Context,
    private val search: (String) -> Unit
) : RecognitionListener {
    private var recognizer: SpeechRecognizer? = null
    var recording by mutableStateOf(false); private set
    var awaitingResult by mutableStateOf(false); private set
    private var recognized = ""
    private var settled = false

    fun start(): Boolean {
        // Tears down any earlier session first, so at most one engine exists and no old text leaks
        // into the new session.
        cancel()
        if (!SpeechRecognizer.isRecognitionAvailable(context)) return false
        return try {
            val engine = SpeechRecognizer.createSpeechRecognizer(context)
            recognizer = engine
            // Only the three result callbacks are guarded. After cancel or a newer start,
            // recognizer no longer points to this engine, so its late callbacks are ignored.
            engine.setRecognitionListener(object : RecognitionListener by this@QuickSearchVoice {
                override fun onResults(results: Bundle?) {
                    if (recognizer === engine) this@QuickSearchVoice.onResults(results)
                }

                override fun onPartialResults(partialResults: Bundle?) {
                    if (recognizer === engine) this@QuickSearchVoice.onPartialResults(partialResults)
                }

                override fun onError(error: Int) {
                    if (recognizer === engine) this@QuickSearchVoice.onError(error)
                }
            })
            recording = true
            engine.startListening(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
                    .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            )
            true
        } catch (_: RuntimeException) {
            // Creating the engine or startListening can throw. cancel destroys a half-built engine
            // and resets the state.
            cancel()
            false
        }
    }

    fun stop() {
        if (!recording) return
        recording = false
        // If final results came while the finger was still down, the search runs now. Otherwise
        // awaitingResult stays true until onResults or onError finishes the session.
        if (settled) { finish(); return }
        awaitingResult = true
        try { recognizer?.stopListening() } catch (_: RuntimeException) { finish() }
    }

    fun finish() {
        // With no engine, the session is already finished or cancelled, so a repeated call never
        // searches twice. spoken is read before cancel clears recognized.
        if (recognizer == null) return
        val spoken = recognized.trim()
        cancel()
        if (spoken.isNotEmpty()) search(spoken)
    }

    fun cancel() {
        val current = recognizer
        // recognizer is cleared before the engine is cancelled, so any callback the engine still
        // sends fails the identity check in start.
        recognizer = null
        recording = false
        awaitingResult = false
        recognized = ""
        settled = false
        current ?: return
        runCatching { current.cancel() }
        runCatching { current.destroy() }
    }

    override fun onBeginningOfSpeech() = Unit
    override fun onBufferReceived(buffer: ByteArray?) = Unit
    override fun onEndOfSpeech() = Unit
    override fun onEvent(eventType: Int, params: Bundle?) = Unit
    override fun onReadyForSpeech(params: Bundle?) = Unit
    override fun onRmsChanged(rmsdB: Float) = Unit

    /**
     * If results arrive after release, recording is already false and the search runs at once. If
     * they arrive while the finger is held, stop runs finish later.
     */
    override fun onResults(results: Bundle?) { update(results); settled = true; if (!recording) finish() }

    override fun onError(error: Int) {
        // Если уже есть частичный результат, ошибка завершает сессию с ним.
        if (recognized.isEmpty()) cancel() else onResults(null)
    }

    override fun onPartialResults(partialResults: Bundle?) = update(partialResults)

    /** Сохраняет самую вероятную гипотезу только если объект всё ещё активен. */
    private fun update(results: Bundle?) {
        if (recognizer == null) return
        // A bundle with no hypotheses keeps the previous text. This lets onError's null bundle
        // finish with the last partial result.
        recognized = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: recognized
    }
}
