/*
 * Runs a full-duplex voice session through DoubaoDuplexClient for React Native and relays its JSON
 * events to JavaScript as "doubao_voice_event" device events. Bridge methods, lifecycle releases
 * and client callbacks are posted to one single-thread worker, so they change session state in
 * order. Each session carries an attempt token: it is stamped on every emitted event, and
 * callbacks from an older attempt are dropped. Model function calls are batched and flushed to JS,
 * which answers with submitToolResults. A flushed end_voice_call id allows one speakFarewell.
 * startSession must run first; until then the other methods resolve false, or true with no effect
 * in stopSession's case.
 */
package com.nornenix.app.voice

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Registers itself as a lifecycle listener in init, so that host destruction releases the session.
 */
class DoubaoVoiceModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

  /**
   * The single thread that runs the bridge methods, the client callbacks and the lifecycle
   * releases in order.
   */
  val worker: ExecutorService = Executors.newSingleThreadExecutor()

  /**
   * Null when no session is open; replaced on every startSession.
   */
  private var client: DoubaoDuplexClient? = null
  /**
   * The parsed start payload; sendTextQuery copies its "session" object to append extra
   * instructions.
   */
  private var sessionTemplate: JSONObject? = null
  /**
   * Volatile because flushFunctionCalls also reads it on the scheduler thread; releaseClient
   * clears it, so stale callbacks fail the equality check.
   */
  @Volatile
  private var activeAttemptToken = ""
  /**
   * Call ids of flushed end_voice_call calls; a concurrent set because flushes also run on the
   * scheduler thread.
   */
  private val farewellCalls = ConcurrentHashMap.newKeySet<String>()
  private var directFarewellActive = false
  /**
   * Runs the delayed function-call flush off the worker thread.
   */
  private val pendingCallScheduler = Executors.newSingleThreadScheduledExecutor()
  private var pendingCallFlush: ScheduledFuture<*>? = null
  /**
   * Maps call_id to function name from conversation.item.created, for argument events that arrive
   * without a name.
   */
  private val functionNames = ConcurrentHashMap<String, String>()
  /**
   * Shared by the worker and the scheduler thread, so every access locks on the list itself.
   */
  private val pendingFunctionCalls = mutableListOf<JSONObject>()
  /**
   * Reply text gathered from deltas until output_text.done hands it to chat_ended.
   */
  private var currentReplyText = StringBuilder()
  private var currentUserText = ""

  init {
    reactContext.addLifecycleEventListener(this)
  }

  override fun getName(): String = "DoubaoVoiceModule"

  @ReactMethod
  fun startSession(setupJson: String, startPayloadJson: String, promise: Promise) {
    worker.execute {
      try {
        // Any earlier session is torn down before validation, so a rejected call still leaves no
        // session open.
        releaseClient()
        val setup = JSONObject(setupJson)
        // optString yields an empty string when the key is missing, which the blank check below
        // rejects.
        val attemptToken = setup.optString("attempt_token")
        if (attemptToken.isBlank()) {
          promise.reject(CODE_BAD_PARAM, "missing attempt_token")
          return@execute
        }
        activeAttemptToken = attemptToken
        sessionTemplate = JSONObject(startPayloadJson)

        // Callbacks are re-posted to the worker and ignored once a newer attempt has started.
        client = DoubaoDuplexClient(
          reactApplicationContext.applicationContext,
          setup,
          startPayloadJson,
          { payload -> worker.execute {
            if (activeAttemptToken == attemptToken) handleDuplexEvent(payload, attemptToken)
          } },
          { worker.execute {
            if (activeAttemptToken == attemptToken) {
              emitEvent("tts_playback_finished", attemptToken = attemptToken)
            }
          } },
          { error -> worker.execute {
            if (activeAttemptToken == attemptToken) {
              Log.w(TAG, "duplex failed: $error")
              emitEvent("error", payload = JSONObject().put("message", error).toString(), attemptToken = attemptToken)
            }
          } },
        ).also { it.connect() }

        // Emitted once connect returns; engine_started follows later, when the server sends
        // session.created.
        emitEvent("session_started", attemptToken = attemptToken)
        promise.resolve(true)
      } catch (error: Exception) {
        // A JSON parse failure or a connect exception clears any partial state before rejecting.
        releaseClient()
        promise.reject(CODE_ENGINE_ERROR, error.message, error)
      }
    }
  }

  @ReactMethod
  fun interrupt(promise: Promise) {
    worker.execute {
      // Resolves false without a client; the interrupted event fires only when the client reports
      // success.
      val interrupted = client?.interrupt() == true
      if (interrupted) emitEvent("interrupted")
      promise.resolve(interrupted)
    }
  }

  @ReactMethod
  fun sayHello(content: String, promise: Promise) {
    worker.execute {
      // Commits the text directly as speech; blank text or no client resolves false and sends
      // nothing.
      promise.resolve(
        content.isNotBlank() && client?.send(
          JSONObject()
            .put("type", "speech_text_buffer.commit")
            .put("text", content)
            .toString(),
        ) == true,
      )
    }
  }

  @ReactMethod
  fun speakFarewell(content: String, attemptToken: String, callId: String, promise: Promise) {
    worker.execute {
      val duplex = client
      // The || chain short-circuits, so the call id is consumed only after the earlier checks
      // pass. For example, once "c1" is flushed, the first valid call with "c1" removes it and
      // proceeds, and a repeat gets false.
      if (
        attemptToken != activeAttemptToken ||
        duplex == null ||
        content.isBlank() ||
        !farewellCalls.remove(callId) ||
        directFarewellActive
      ) {
        promise.resolve(false)
        return@execute
      }
      try {
        // Drops queued and scheduled calls, so no further function_call events follow the
        // farewell.
        synchronized(pendingFunctionCalls) {
          pendingCallFlush?.cancel(false)
          pendingCallFlush = null
          pendingFunctionCalls.clear()
        }
        functionNames.clear()
        currentReplyText = StringBuilder()
        // Suppresses model text events until the user speaks again.
        directFarewellActive = true
        // The send is attempted only when interrupt succeeds; the suppression flag stays set even
        // if nothing was sent.
        val sent = duplex.interrupt() && duplex.send(
          JSONObject()
            .put("type", "speech_text_buffer.commit")
            .put("text", content)
            .toString(),
        )
        if (sent) emitEvent("farewell_submitted", callId = callId, attemptToken = attemptToken)
        Log.i(TAG, "farewell_tts sent=$sent")
        promise.resolve(sent)
      } catch (error: Exception) {
        promise.reject(CODE_ENGINE_ERROR, "farewell submission failed", error)
      }
    }
  }

  @ReactMethod
  fun sendTextQuery(content: String, spokenText: String, promise: Promise) {
    worker.execute {
      try {
        val duplex = client
        val template = sessionTemplate
        if (duplex == null || template == null || content.isBlank() || spokenText.isBlank()) {
          promise.resolve(false)
          return@execute
        }
        // Re-parsed from a string to get a deep copy, so the template never changes. Instructions
        // "A" with content "B" give "A\n\nB", and a later query "C" gives "A\n\nC", not a chain.
        val session = JSONObject(template.getJSONObject("session").toString())
        session.put("instructions", "${session.getString("instructions")}\n\n$content")
        // The spoken commit is sent only if the session update succeeded. A null extension leaves
        // the key out.
        val sent = duplex.send(
          JSONObject()
            .put("type", "session.update")
            .put("session", session)
            .put("extension", template.optJSONObject("extension"))
            .toString(),
        ) && duplex.send(
          JSONObject()
            .put("type", "speech_text_buffer.commit")
            .put("text", spokenText)
            .toString(),
        )
        // The reply is reported locally as a complete turn with the spoken text, because this text
        // did not come from the model.
        if (sent) {
          currentReplyText = StringBuilder(spokenText)
          currentUserText = ""
          emitEvent("chat_response", text = spokenText)
          emitEvent("chat_ended", replyText = spokenText)
        }
        promise.resolve(sent)
      } catch (error: Exception) {
        promise.reject(CODE_ENGINE_ERROR, error.message, error)
      }
    }
  }

  @ReactMethod
  fun submitToolResults(resultsJson: String, promise: Promise) {
    worker.execute {
      try {
        val duplex = client ?: run {
          promise.resolve(false)
          return@execute
        }
        val results = JSONArray(resultsJson)
        val items = JSONArray()
        // Every result needs "text" and "call_id"; a missing key throws, and then the whole batch
        // is rejected unsent.
        for (index in 0 until results.length()) {
          val result = results.getJSONObject(index)
          val text = result.getString("text")
          items.put(
            JSONObject()
              .put("call_id", result.getString("call_id"))
              .put("role", "tool")
              .put("output", text)
              .put("content", JSONArray().put(JSONObject().put("type", "input_text").put("text", text))),
          )
        }
        // All results go out together in one conversation.item.create with a fresh event_id.
        val sent = duplex.send(
          JSONObject()
            .put("type", "conversation.item.create")
            .put("event_id", UUID.randomUUID().toString())
            .put("items", items)
            .toString(),
        )
        promise.resolve(sent)
      } catch (error: Exception) {
        promise.reject(CODE_ENGINE_ERROR, error.message, error)
      }
    }
  }

  @ReactMethod
  fun stopSession(promise: Promise) {
    worker.execute {
      releaseClient()
      // Resolves true even when no session was open.
      promise.resolve(true)
    }
  }

  private fun handleDuplexEvent(payload: String, attemptToken: String) {
    // Unparseable payloads are dropped silently, and unknown types fall through the when
    // untouched.
    val message = try {
      JSONObject(payload)
    } catch (_: Exception) {
      return
    }

    when (message.optString("type")) {
      "session.created" ->
        emitEvent("engine_started", attemptToken = attemptToken)
      "conversation.item.created" -> {
        val item = message.optJSONObject("item")
        if (item?.optString("type") == "function_call") {
          val callId = item.optString("call_id")
          val name = item.optString("name")
          if (callId.isNotBlank() && name.isNotBlank()) functionNames[callId] = name
        }
      }
      "conversation.item.input_audio_transcription.started" -> {
        // The user started speaking: stop local playback, revoke farewell permissions, lift
        // farewell suppression and start fresh texts.
        client?.discardPlayback()
        farewellCalls.clear()
        directFarewellActive = false
        currentReplyText = StringBuilder()
        currentUserText = ""
        emitEvent("asr_info", attemptToken = attemptToken)
      }
      "conversation.item.input_audio_transcription.delta" -> {
        // Replaces rather than appends, so the text always holds the latest delta alone.
        currentUserText = message.optString("delta")
        emitEvent("asr_response", text = currentUserText, attemptToken = attemptToken)
      }
      "conversation.item.input_audio_transcription.completed" -> {
        // A missing or blank final transcript keeps the last delta: delta "hel" then an empty
        // transcript gives asr_ended "hel".
        val transcript = message.optString("transcript", currentUserText)
        if (transcript.isNotBlank()) currentUserText = transcript
        emitEvent("asr_ended", text = currentUserText, attemptToken = attemptToken)
      }
      "response.output_text.delta" -> {
        if (directFarewellActive) return
        val delta = message.optString("delta")
        currentReplyText.append(delta)
        emitEvent("chat_response", text = delta, attemptToken = attemptToken)
      }
      "response.output_audio.started" ->
        emitEvent("tts_playback_started", attemptToken = attemptToken)
      "response.output_audio.done" ->
        emitEvent("tts_ended", attemptToken = attemptToken)
      "response.output_text.done" -> {
        if (directFarewellActive) return
        // When no deltas arrived, the done message's full text is used instead.
        if (currentReplyText.isEmpty()) currentReplyText.append(message.optString("text"))
        emitEvent("chat_ended", userText = currentUserText, replyText = currentReplyText.toString(), attemptToken = attemptToken)
        // A later response without new user speech, such as one after tool results, starts a new reply.
        currentReplyText = StringBuilder()
      }
      "response.done" ->
        flushFunctionCalls(attemptToken)
      "response.function_call_arguments.done" -> {
        // Handles two shapes: a batch "items" array added as-is, or a single call. A single call
        // without a call_id or resolvable name is dropped.
        val items = message.optJSONArray("items")
        if (items != null) {
          synchronized(pendingFunctionCalls) {
            for (index in 0 until items.length()) items.optJSONObject(index)?.let { pendingFunctionCalls.add(it) }
          }
          scheduleFunctionCallFlush(attemptToken)
        } else {
          val callId = message.optString("call_id")
          val name = functionNames.remove(callId) ?: message.optString("name")
          if (callId.isNotBlank() && name.isNotBlank()) {
            synchronized(pendingFunctionCalls) {
              pendingFunctionCalls.add(
                JSONObject()
                  .put("call_id", callId)
                  .put("name", name)
                  .put("arguments", message.optString("arguments", "{}")),
              )
            }
            scheduleFunctionCallFlush(attemptToken)
          }
        }
      }
      "error" ->
        emitEvent("error", payload = payload, attemptToken = attemptToken)
    }
  }

  // Batches function calls for 800 ms, but flushes at once when the call is to be ended.
  private fun scheduleFunctionCallFlush(attemptToken: String) {
    if (synchronized(pendingFunctionCalls) { pendingFunctionCalls.any { it.optString("name") == "end_voice_call" } }) {
      flushFunctionCalls(attemptToken)
    } else {
      synchronized(pendingFunctionCalls) {
        pendingCallFlush?.cancel(false)
        pendingCallFlush = pendingCallScheduler.schedule(
          { flushFunctionCalls(attemptToken) },
          800,
          TimeUnit.MILLISECONDS,
        )
      }
    }
  }

  /**
   * Drains the list under the lock and emits outside it; a batch from a stale attempt is discarded
   * after draining.
   */
  private fun flushFunctionCalls(attemptToken: String) {
    val items = JSONArray()
    synchronized(pendingFunctionCalls) {
      pendingCallFlush?.cancel(false)
      pendingCallFlush = null
      pendingFunctionCalls.forEach { items.put(it) }
      pendingFunctionCalls.clear()
    }
    if (items.length() <= 0 || attemptToken != activeAttemptToken) return
    for (index in 0 until items.length()) {
      val call = items.optJSONObject(index) ?: continue
      // Recording the id here is what lets speakFarewell accept that call id later.
      if (call.optString("name") == "end_voice_call" && call.optString("call_id").isNotBlank()) {
        farewellCalls.add(call.getString("call_id"))
      }
    }
    emitEvent("function_call", payload = JSONObject().put("items", items).toString(), attemptToken = attemptToken)
  }

  /**
   * attemptToken defaults to the current token at call time; blank optional fields are left out of
   * the map.
   */
  private fun emitEvent(
    event: String,
    text: String = "",
    payload: String = "",
    userText: String = "",
    replyText: String = "",
    callId: String = "",
    attemptToken: String = activeAttemptToken,
  ) {
    // Only these lifecycle events are logged.
    if (event in setOf("asr_info", "tts_playback_finished", "asr_ended", "tts_playback_started", "function_call")) {
      Log.i(TAG, "event=$event")
    }
    val map = Arguments.createMap()
      .apply {
        putString("event", event)
        putString("attempt_token", attemptToken)
        if (text.isNotBlank()) putString("text", text)
        if (payload.isNotBlank()) putString("payload", payload)
        if (userText.isNotBlank()) putString("user_text", userText)
        if (replyText.isNotBlank()) putString("reply_text", replyText)
        if (callId.isNotBlank()) putString("call_id", callId)
      }
    // Emit failures are logged and swallowed so they never abort worker tasks.
    try {
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_NAME, map)
    } catch (error: Exception) {
      Log.w(TAG, "emit failed: ${error.message}")
    }
  }

  private fun releaseClient() {
    // Cleared first; later queued callbacks carry their own non-blank token, so they no longer
    // match and are ignored.
    activeAttemptToken = ""
    farewellCalls.clear()
    directFarewellActive = false
    client?.close()
    client = null
    sessionTemplate = null
    currentReplyText = StringBuilder()
    currentUserText = ""
    functionNames.clear()
    synchronized(pendingFunctionCalls) {
      pendingCallFlush?.cancel(false)
      pendingCallFlush = null
      pendingFunctionCalls.clear()
    }
  }

  override fun onHostResume() = Unit

  override fun onHostPause() = Unit

  override fun onHostDestroy() {
    // Queued on the worker to keep release ordered after pending bridge calls.
    worker.execute { releaseClient() }
  }

  override fun invalidate() {
    // The context is torn down, so this instance's listener and threads end after the release.
    reactContext.removeLifecycleEventListener(this)
    worker.execute { releaseClient() }
    worker.shutdown()
    pendingCallScheduler.shutdown()
    super.invalidate()
  }

  /**
   * EVENT_NAME is the device event JS listens to; the codes label promise rejections.
   */
  private companion object {
    const val TAG = "DoubaoVoiceModule"
    const val EVENT_NAME = "doubao_voice_event"
    const val CODE_BAD_PARAM = "bad_param"
    const val CODE_ENGINE_ERROR = "engine_error"
  }
}
