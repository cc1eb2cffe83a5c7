/*
 * Runs a two-way voice session over a WebSocket. connect opens the socket and sends startPayload
 * once it is open. When the server reports session.created, startAudio opens the microphone and
 * the speaker. A capture thread sends 20 ms microphone frames as Base64 JSON messages. Incoming
 * float PCM deltas are converted to 16-bit PCM and queued for a playback thread. The volatile
 * running flag gates every loop and callback, and failure, server close or close() end in
 * stopAudio, which releases devices and restores the earlier audio routing.
 */
package com.nornenix.app.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.util.Base64
import android.util.Log
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class DoubaoDuplexClient(
    private val context: Context,
    private val setup: JSONObject,
    private val startPayload: String,
    private val onEvent: (String) -> Unit,
    private val onPlaybackFinished: () -> Unit,
    private val onFailure: (String) -> Unit,
) {
    /**
     * Pings every 20 seconds check the long-lived socket, and a zero read timeout disables the
     * timeout so quiet stretches don't end the connection.
     */
    private val httpClient = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Holds at most 256 chunks; when full, offer drops the new delta instead of blocking the
     * socket reader thread.
     */
    private val playbackQueue = LinkedBlockingQueue<ByteArray>(256)
    /**
     * End-of-response marker matched by identity in the playback loop; empty converted deltas are
     * never queued, so real audio can't be mistaken for it.
     */
    private val playbackEnd = ByteArray(0)
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Volatile private var running = false
    @Volatile private var socket: WebSocket? = null
    /**
     * Incremented by discardPlayback; the playback loop snapshots it per chunk and stops writing
     * once it differs.
     */
    @Volatile private var playbackGeneration = 0
    private var recorder: AudioRecord? = null
    private var echoCanceler: AcousticEchoCanceler? = null
    private var player: AudioTrack? = null
    /**
     * Saved by startAudio and written back by stopAudio.
     */
    private var previousMode = AudioManager.MODE_NORMAL
    private var previousSpeaker = false
    private var recordThread: Thread? = null
    private var playbackThread: Thread? = null
    /**
     * Reset in startAudio so only the first queued non-empty delta of each audio start is logged.
     */
    private var loggedFirstAudio = false

    /**
     * Sets running and creates the socket, so send only works after this; the session begins when
     * onOpen sends startPayload.
     */
    fun connect() {
        val url = setup.getString("dialog_address") + setup.getString("dialog_uri")
        val jwt = setup.getString("api_jwt").let {
            // Adds the "Jwt; " prefix unless present, e.g. "abc" becomes "Jwt; abc".
            if (it.startsWith("Jwt;")) it else "Jwt; $it"
        }
        val request = Request.Builder()
            .url(url)
            .header("X-Api-App-Id", setup.getString("app_id"))
            .header("X-Api-App-Key", setup.getString("app_key"))
            .header("X-Api-Access-Key", jwt)
            .header("X-Api-Resource-Id", setup.getString("resource_id"))
            .header("X-Api-Connect-Id", UUID.randomUUID().toString())
            .build()
        // Set before the socket exists so callbacks arriving right away pass their running checks.
        running = true
        socket = httpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (running) webSocket.send(startPayload)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (!running) return
                val payload = try {
                    JSONObject(text)
                } catch (_: Exception) {
                    return
                }
                // session.created starts the audio devices, output_audio.done queues the end
                // marker behind the audio already queued, and session.closed starts a normal close
                // handshake.
                when (payload.optString("type")) {
                    "session.created" -> startAudio()
                    "response.output_audio.delta" -> {
                        val delta = payload.optString("delta")
                        if (delta.isNotBlank()) {
                            try {
                                // Bad Base64 throws IllegalArgumentException, caught below so one
                                // bad delta is skipped without ending the session.
                                val audioBytes = Base64.decode(delta, Base64.DEFAULT)
                                val pcmBytes = floatPcmToShortPcm(audioBytes)
                                // A full queue drops this chunk; the first-audio log only fires
                                // for a chunk that was actually queued.
                                if (pcmBytes.isNotEmpty() && !playbackQueue.offer(pcmBytes)) {
                                    Log.w(TAG, "playback queue full")
                                } else if (pcmBytes.isNotEmpty() && !loggedFirstAudio) {
                                    loggedFirstAudio = true
                                    Log.i(TAG, "first audio delta floatBytes=${audioBytes.size} pcm16Bytes=${pcmBytes.size}")
                                }
                            } catch (e: IllegalArgumentException) {
                                Log.w(TAG, "invalid audio delta: ${e.message}")
                            }
                        }
                    }
                    "response.output_audio.done" -> playbackQueue.offer(playbackEnd)
                    "session.closed" -> webSocket.close(1000, "session closed")
                }
                // Every parsed message except audio deltas reaches onEvent, including those
                // handled above; text that isn't valid JSON never does.
                if (payload.optString("type") != "response.output_audio.delta") {
                    onEvent(text)
                }
            }

            // The running check makes this, onClosed and close() report and tear down at most once
            // between them; afterwards this client's executor is shut down and can't open another
            // socket.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (!running) return
                running = false
                onFailure("WebSocket ${response?.code ?: 0}: ${t.message ?: t.javaClass.simpleName}")
                stopAudio()
                httpClient.dispatcher.executorService.shutdown()
                httpClient.connectionPool.evictAll()
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close, so that onClosed follows and reports it.
                webSocket.close(1000, null)
            }

            // close() clears running before closing, so a close it started is not reported as a
            // failure here.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (!running) return
                running = false
                onFailure("语音连接已断开 ($code)")
                stopAudio()
                httpClient.dispatcher.executorService.shutdown()
                httpClient.connectionPool.evictAll()
            }
        })
    }

    /**
     * False when not running, before connect, or when OkHttp rejects the message.
     */
    fun send(json: String): Boolean = running && socket?.send(json) == true

    /**
     * Bumping the generation makes the playback loop abandon the chunk it is writing; pause, flush
     * and play empty the AudioTrack buffer while leaving it ready for new data.
     */
    fun discardPlayback() {
        playbackGeneration++
        playbackQueue.clear()
        // Locks the same monitor as startAudio and stopAudio, so player is not replaced or
        // released during these calls.
        synchronized(this) {
            try {
                player?.pause()
                player?.flush()
                player?.play()
            } catch (_: Exception) {}
        }
    }

    /**
     * Empties the queue and the AudioTrack buffer, then asks the server to cancel the response;
     * returns whether that message was sent. playbackGeneration is left unchanged, so a chunk
     * already taken by the playback loop keeps writing.
     */
    fun interrupt(): Boolean {
        playbackQueue.clear()
        synchronized(this) {
            player?.pause()
            player?.flush()
            player?.play()
        }
        return send("""{"type":"response.cancel"}""")
    }

    /**
     * Clearing running first keeps callbacks and loops from reporting. The session.close request
     * gets 500 ms before the socket closes and the client shuts down, done on a separate thread so
     * the caller doesn't wait.
     */
    fun close() {
        if (!running) return
        running = false
        socket?.send("""{"type":"session.close"}""")
        stopAudio()
        Thread {
            try { Thread.sleep(500) } catch (_: InterruptedException) {}
            socket?.close(1000, "session closed")
            socket = null
            httpClient.dispatcher.executorService.shutdown()
            httpClient.connectionPool.evictAll()
        }.start()
    }

    /**
     * Runs on the socket thread for session.created; the recorder check stops a repeated event
     * from opening devices twice.
     */
    @Synchronized
    private fun startAudio() {
        if (!running || recorder != null) return
        try {
            previousMode = audioManager.mode
            previousSpeaker = audioManager.isSpeakerphoneOn
            // Communication mode with speakerphone sends output to the loudspeaker alongside the
            // VOICE_COMMUNICATION capture source.
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.isSpeakerphoneOn = true

            val captureMin = AudioRecord.getMinBufferSize(
                INPUT_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            val capture = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                INPUT_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(captureMin, INPUT_FRAME_BYTES * 8),
            )
            if (capture.state != AudioRecord.STATE_INITIALIZED) {
                capture.release()
                throw IllegalStateException("microphone initialization failed")
            }

            // create may return null, which leaves echo cancellation off.
            val canceler = if (AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler.create(capture.audioSessionId)?.apply { enabled = true }
            } else {
                null
            }
            echoCanceler = canceler

            val speakerMin = AudioTrack.getMinBufferSize(
                OUTPUT_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            val speaker = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(OUTPUT_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setBufferSizeInBytes(maxOf(speakerMin, OUTPUT_RATE / 10 * 2))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            if (speaker.state != AudioTrack.STATE_INITIALIZED) {
                speaker.release()
                capture.release()
                throw IllegalStateException("speaker initialization failed")
            }

            // Fields are set only after both devices initialize; a later exception still reaches
            // stopAudio in the catch, which releases what was assigned.
            recorder = capture
            player = speaker
            loggedFirstAudio = false
            speaker.setVolume(0.65f)
            // Drops chunks queued before the devices existed, just before the playback thread
            // starts.
            playbackQueue.clear()
            speaker.play()
            capture.startRecording()
            recordThread = Thread({ recordLoop(capture) }, "DoubaoCapture").also { it.start() }
            playbackThread = Thread({ playbackLoop(speaker) }, "DoubaoPlayback").also { it.start() }
        } catch (e: Exception) {
            // Reports the error but leaves running and the socket open.
            onFailure("音频设备启动失败: ${e.message}")
            stopAudio()
        }
    }

    /**
     * Fills all 640 bytes (320 samples, 20 ms at 16 kHz) before sending, since a blocking read can
     * return fewer.
     */
    private fun recordLoop(input: AudioRecord) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        val buffer = ByteArray(INPUT_FRAME_BYTES)
        try {
            while (running) {
                var offset = 0
                while (offset < INPUT_FRAME_BYTES && running) {
                    val read = input.read(buffer, offset, INPUT_FRAME_BYTES - offset, AudioRecord.READ_BLOCKING)
                    if (read < 0) error("microphone read failed: $read")
                    offset += read
                }
                if (!running) break
                val encoded = Base64.encodeToString(buffer, Base64.NO_WRAP)
                val envelope = JSONObject()
                    .put("type", "input_audio_buffer.append")
                    .put("audio", encoded)
                    .toString()
                // A refused send ends capture; the catch reports only while running, so shutdown
                // stays silent.
                if (!send(envelope)) error("audio uplink failed")
            }
        } catch (e: Exception) {
            if (running) onFailure("录音中断: ${e.message}")
        }
    }

    private fun playbackLoop(output: AudioTrack) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        try {
            while (running) {
                // The 500 ms timeout lets the loop recheck running when no audio arrives.
                val chunk = playbackQueue.poll(500, TimeUnit.MILLISECONDS) ?: continue
                // Taken after dequeuing, so a discard made while this chunk is being written stops
                // it partway.
                val generation = playbackGeneration
                if (chunk === playbackEnd) {
                    // Reported once blocking writes of all earlier chunks have returned, unless a
                    // discard happened after the marker was taken.
                    if (generation == playbackGeneration) onPlaybackFinished()
                    continue
                }
                var offset = 0
                while (offset < chunk.size && running && generation == playbackGeneration) {
                    val written = output.write(chunk, offset, chunk.size - offset, AudioTrack.WRITE_BLOCKING)
                    if (written < 0) {
                        // After a discard a negative result only ends this chunk instead of
                        // failing playback.
                        if (generation == playbackGeneration) error("speaker write failed: $written")
                        break
                    }
                    offset += written
                }
            }
        } catch (_: InterruptedException) {
        } catch (e: Exception) {
            if (running) onFailure("播放中断: ${e.message}")
        }
    }

    /**
     * Turns little-endian 32-bit floats into little-endian 16-bit samples at half the length; e.g.
     * 0.5f gives 16383 (0x3FFF), stored as FF 3F. A length that isn't a multiple of 4 yields an
     * empty array, which the caller skips.
     */
    private fun floatPcmToShortPcm(bytes: ByteArray): ByteArray {
        if (bytes.size % 4 != 0) {
            Log.w(TAG, "unaligned float PCM length=${bytes.size}")
            return ByteArray(0)
        }
        val output = ByteArray(bytes.size / 2)
        var outputIndex = 0
        var inputIndex = 0
        while (inputIndex < bytes.size) {
            val bits = (bytes[inputIndex].toInt() and 0xff) or
                ((bytes[inputIndex + 1].toInt() and 0xff) shl 8) or
                ((bytes[inputIndex + 2].toInt() and 0xff) shl 16) or
                ((bytes[inputIndex + 3].toInt() and 0xff) shl 24)
            // NaN and infinities become silence, and clamping to -1..1 keeps the product within
            // Short range: -1f gives -32767.
            val value = Float.fromBits(bits).takeIf { it.isFinite() }?.coerceIn(-1f, 1f) ?: 0f
            val sample = (value * Short.MAX_VALUE).toInt()
            output[outputIndex] = (sample and 0xff).toByte()
            // For negative samples only the low 16 two's-complement bits are kept.
            output[outputIndex + 1] = ((sample ushr 8) and 0xff).toByte()
            inputIndex += 4
            outputIndex += 2
        }
        return output
    }

    /**
     * Handles nothing being open since each member is null-checked. Stopping the recorder before
     * interrupting lets a blocking read return. The mode and speakerphone values written back are
     * whatever previousMode and previousSpeaker hold, even if startAudio never set them.
     */
    @Synchronized
    private fun stopAudio() {
        playbackQueue.clear()
        try { recorder?.stop() } catch (_: Exception) {}
        recordThread?.interrupt()
        playbackThread?.interrupt()
        echoCanceler?.release()
        echoCanceler = null
        recorder?.release()
        recorder = null
        try { player?.stop() } catch (_: Exception) {}
        player?.release()
        player = null
        audioManager.isSpeakerphoneOn = previousSpeaker
        audioManager.mode = previousMode
    }

    private companion object {
        const val TAG = "DoubaoDuplexClient"
        const val INPUT_RATE = 16000
        const val OUTPUT_RATE = 24000
        /**
         * 20 ms of 16-bit mono at INPUT_RATE: 320 samples.
         */
        const val INPUT_FRAME_BYTES = 640
    }
}
