/*
 * Tests DoubaoVoiceModule against a MockWebServer WebSocket that plays the dialog server. setUp
 * slows Robolectric's microphone and records what the app sends, keeping only the size of each
 * microphone frame and every other message whole. start() performs the handshake that each test
 * begins with. Server messages are pushed with serve, and the test polls for the
 * doubao_voice_event events they become. Tests cover headers, event mapping, function calls and
 * tool results, farewell and greeting speech, interrupts, template-based queries, and stopping.
 */
package com.nornenix.app.voice

import com.facebook.react.bridge.JavaOnlyMap
import com.nornenix.app.TestReactContext
import com.nornenix.app.rejected
import com.nornenix.app.resolved
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

/** The realtime dialog server is played by MockWebServer's WebSocket on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class DoubaoVoiceTest {
  private val context = TestReactContext()
  private val voice: DoubaoVoiceModule = context.module("DoubaoVoiceModule")
  private val server = MockWebServer()
  /**
   * Filled on the server's callback thread and drained by the test thread, hence a blocking queue;
   * next waits up to 5 s on it.
   */
  private val fromApp = LinkedBlockingQueue<JSONObject>()
  private val microphoneFrames = LinkedBlockingQueue<Int>()
  /**
   * Set by the server's onOpen on another thread and read by serve, hence volatile; it stays null
   * until the app's socket has opened.
   */
  @Volatile private var serverSocket: WebSocket? = null
  /**
   * The session.update the app must send first; sendTextQuery later reuses its session and
   * extension, adding the query to these instructions.
   */
  private val template = JSONObject()
    .put("type", "session.update")
    .put("session", JSONObject().put("instructions", "Be warm."))
    .put("extension", JSONObject().put("speaker", "s1"))

  @Before
  fun setUp() {
    // Robolectric's microphone answers at once; a real one takes 20 ms a frame.
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        Thread.sleep(20)
        // Every requested byte counts as read, so each frame the app sends is full size.
        return sizeInBytes
      }
    })
    server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) {
        serverSocket = webSocket
      }

      override fun onMessage(webSocket: WebSocket, text: String) {
        val message = JSONObject(text)
        if (message.getString("type") == "input_audio_buffer.append") {
          microphoneFrames.add(Base64.getDecoder().decode(message.getString("audio")).size)
        } else {
          fromApp.add(message)
        }
      }

      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(code, null)
      }
    }))
    server.start()
  }

  @After
  fun tearDown() {
    // Stops any session still open so none carries into the next test; resolved also waits for the
    // promise to settle.
    resolved { voice.stopSession(it) }
    ShadowAudioRecord.clearSource()
    server.shutdown()
  }

  /**
   * dialog_address points at this test's server, and dialog_uri and the id, key, token and
   * resource fields reappear in the upgrade request's path and headers.
   */
  private fun setup(jwt: String = "Jwt; token-1") = JSONObject()
    .put("attempt_token", "attempt-1")
    .put("dialog_address", "ws://127.0.0.1:${server.port}")
    .put("dialog_uri", "/api/realtime/dialogue")
    .put("app_id", "app-1")
    .put("app_key", "key-1")
    .put("api_jwt", jwt)
    .put("resource_id", "resource-1")
    .toString()

  private fun start(jwt: String = "Jwt; token-1") {
    // Order matters: startSession resolves true, the first non-audio message must equal the
    // template, and the handshake ends when engine_started arrives after the server's
    // session.created reply.
    assertEquals(true, resolved { voice.startSession(setup(jwt), template.toString(), it) })
    assertEquals(template.toString(), next("session.update").toString())
    serve("""{"type":"session.created"}""")
    event("engine_started")
  }

  private fun serve(json: String) {
    serverSocket!!.send(json)
  }

  /** The next message the app sent the server, other than microphone audio. */
  private fun next(type: String): JSONObject {
    val message = fromApp.poll(5, TimeUnit.SECONDS)!!
    assertEquals(type, message.getString("type"))
    return message
  }

  private fun events(name: String) =
    context.named("doubao_voice_event").map { it as JavaOnlyMap }.filter { it.getString("event") == name }

  /** Waits for the count-th event of that name and returns it. */
  private fun event(name: String, count: Int = 1): JavaOnlyMap {
    val deadline = System.currentTimeMillis() + 5_000
    // Events arrive asynchronously, so this polls every 10 ms for up to 5 s.
    while (events(name).size < count) {
      check(System.currentTimeMillis() < deadline) { "no $name event" }
      Thread.sleep(10)
    }
    return events(name)[count - 1]
  }

  /**
   * A function call in the flat form, with call_id and name at the top level and arguments as a
   * JSON string.
   */
  private fun functionCall(name: String, callId: String) =
    """{"type":"response.function_call_arguments.done","call_id":"$callId","name":"$name","arguments":"{}"}"""

  @Test
  fun startSessionConnectsAndStreamsTheMicrophone() {
    assertEquals("bad_param", rejected { voice.startSession("{}", template.toString(), it) })

    // A token without the "Jwt; " prefix goes out with it added, as the X-Api-Access-Key check
    // below shows.
    start(jwt = "token-1")
    assertEquals("attempt-1", event("session_started").getString("attempt_token"))
    val request = server.takeRequest()
    assertEquals("/api/realtime/dialogue", request.path)
    assertEquals("app-1", request.getHeader("X-Api-App-Id"))
    assertEquals("key-1", request.getHeader("X-Api-App-Key"))
    assertEquals("Jwt; token-1", request.getHeader("X-Api-Access-Key"))
    assertEquals("resource-1", request.getHeader("X-Api-Resource-Id"))
    assertEquals(640, microphoneFrames.poll(5, TimeUnit.SECONDS))
  }

  @Test
  fun serverEventsBecomeJsEvents() {
    start()
    assertEquals("Jwt; token-1", server.takeRequest().getHeader("X-Api-Access-Key"))
    // Transcription started, delta and completed map to asr_info, asr_response and asr_ended, the
    // last two carrying the text.
    serve("""{"type":"conversation.item.input_audio_transcription.started"}""")
    event("asr_info")
    serve("""{"type":"conversation.item.input_audio_transcription.delta","delta":"你好"}""")
    assertEquals("你好", event("asr_response").getString("text"))
    serve("""{"type":"conversation.item.input_audio_transcription.completed","transcript":"你好呀"}""")
    assertEquals("你好呀", event("asr_ended").getString("text"))

    // Each text delta becomes its own chat_response, so the second holds only "呢"; the done
    // message yields a chat_ended that pairs the last transcript with the full reply.
    serve("""{"type":"response.output_text.delta","delta":"在"}""")
    serve("""{"type":"response.output_text.delta","delta":"呢"}""")
    serve("""{"type":"response.output_text.done","text":"在呢"}""")
    assertEquals("呢", event("chat_response", 2).getString("text"))
    val ended = event("chat_ended")
    assertEquals("你好呀", ended.getString("user_text"))
    assertEquals("在呢", ended.getString("reply_text"))

    // Two little-endian floats, 0.5 and -0.5, are sent as one 8-byte Base64 audio delta; only the
    // playback start, end and finish events are checked, not any sound.
    val halfVolume = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(0.5f).putFloat(-0.5f).array()
    serve("""{"type":"response.output_audio.started"}""")
    serve("""{"type":"response.output_audio.delta","delta":"${Base64.getEncoder().encodeToString(halfVolume)}"}""")
    serve("""{"type":"response.output_audio.done"}""")
    event("tts_playback_started")
    event("tts_ended")
    event("tts_playback_finished")

    // A server error goes to JavaScript whole, as the payload string of an error event.
    serve("""{"type":"error","error":{"message":"quota"}}""")
    assertEquals("quota", JSONObject(event("error").getString("payload")).getJSONObject("error").getString("message"))
    // A close from the server with code 1000 produces a second error event whose message includes
    // that code.
    serverSocket!!.close(1000, "bye")
    assertEquals("语音连接已断开 (1000)", JSONObject(event("error", 2).getString("payload")).getString("message"))
  }

  @Test
  fun functionCallsAreBatchedAndAnswered() {
    start()
    serve("""{"type":"response.output_text.delta","delta":"查一下"}""")
    serve("""{"type":"response.output_text.done","text":"查一下"}""")
    // The name can come in conversation.item.created with the arguments later under the same
    // call_id, or both can come inside an items array; either way the calls reach JavaScript
    // together in one function_call event.
    serve("""{"type":"conversation.item.created","item":{"type":"function_call","call_id":"c1","name":"get_weather"}}""")
    serve("""{"type":"response.function_call_arguments.done","call_id":"c1","arguments":"{\"city\":\"杭州\"}"}""")
    serve("""{"type":"response.function_call_arguments.done","items":[{"call_id":"c2","name":"play_music","arguments":"{}"}]}""")
    val items = JSONObject(event("function_call").getString("payload")).getJSONArray("items")
    assertEquals(listOf("get_weather", "play_music"), (0 until items.length()).map { items.getJSONObject(it).getString("name") })
    assertEquals("{\"city\":\"杭州\"}", items.getJSONObject(0).getString("arguments"))

    // end_voice_call is also announced as a function_call event, the second and last one.
    serve(functionCall("end_voice_call", "bye-1"))
    assertEquals("bye-1", JSONObject(event("function_call", 2).getString("payload")).getJSONArray("items").getJSONObject(0).getString("call_id"))
    assertEquals(2, events("function_call").size)

    // Each result goes back as a conversation.item.create item with role tool and its text as
    // output, matched by call_id; the next reply then produces another chat_ended.
    val results = JSONArray().put(JSONObject().put("call_id", "c1").put("text", "晴"))
    assertEquals(true, resolved { voice.submitToolResults(results.toString(), it) })
    val answer = next("conversation.item.create").getJSONArray("items").getJSONObject(0)
    assertEquals("c1", answer.getString("call_id"))
    assertEquals("tool", answer.getString("role"))
    assertEquals("晴", answer.getString("output"))
    serve("""{"type":"response.output_text.delta","delta":"晴天"}""")
    serve("""{"type":"response.output_text.done","text":"晴天"}""")
    assertEquals("晴天", event("chat_ended", 2).getString("reply_text"))

    // One result without call_id makes the whole submission reject with engine_error, and nothing
    // is sent, not even the valid c1 result, as the empty queue shows.
    results.put(JSONObject().put("text", "no call id"))
    assertEquals("engine_error", rejected { voice.submitToolResults(results.toString(), it) })
    assertNull(fromApp.poll(300, TimeUnit.MILLISECONDS))
  }

  @Test
  fun speakFarewellOnlyForAnAnnouncedEndCall() {
    start()
    serve(functionCall("end_voice_call", "bye-1"))
    event("function_call")
    // speakFarewell resolves true only when both the attempt token and the call id match the
    // announced end_voice_call; a mismatch in either resolves false.
    assertEquals(false, resolved { voice.speakFarewell("再见", "attempt-1", "other", it) })
    assertEquals(false, resolved { voice.speakFarewell("再见", "attempt-0", "bye-1", it) })
    assertEquals(true, resolved { voice.speakFarewell("再见", "attempt-1", "bye-1", it) })
    // A farewell first cancels the current reply, then commits its text for speech and reports
    // farewell_submitted with the call id.
    next("response.cancel")
    assertEquals("再见", next("speech_text_buffer.commit").getString("text"))
    assertEquals("bye-1", event("farewell_submitted").getString("call_id"))
    // A second farewell for the same call resolves false, so each one is spoken once.
    assertEquals(false, resolved { voice.speakFarewell("再见", "attempt-1", "bye-1", it) })
  }

  @Test
  fun interruptCancelsTheReply() {
    start()
    assertEquals(true, resolved { voice.interrupt(it) })
    next("response.cancel")
    event("interrupted")
  }

  @Test
  fun sayHelloSpeaksTheText() {
    start()
    assertEquals(false, resolved { voice.sayHello(" ", it) })
    assertEquals(true, resolved { voice.sayHello("早上好", it) })
    assertEquals("早上好", next("speech_text_buffer.commit").getString("text"))
  }

  @Test
  fun sendTextQueryUpdatesInstructionsFromTheTemplate() {
    start()
    // Each query is sent as a session.update built from the template, with the query added after a
    // blank line to the template's instructions, not to the previous query's; the answer text is
    // then committed for speech.
    for (query in listOf("Q1", "Q2")) {
      assertEquals(true, resolved { voice.sendTextQuery(query, "回答$query", it) })
      val update = next("session.update")
      assertEquals("Be warm.\n\n$query", update.getJSONObject("session").getString("instructions"))
      assertEquals("s1", update.getJSONObject("extension").getString("speaker"))
      assertEquals("回答$query", next("speech_text_buffer.commit").getString("text"))
    }
    // The committed answers are also reported as chat events, so the second chat_response and
    // chat_ended carry Q2's answer.
    assertEquals("回答Q2", event("chat_response", 2).getString("text"))
    assertEquals("回答Q2", event("chat_ended", 2).getString("reply_text"))
  }

  @Test
  fun stopSessionClosesIt() {
    start()
    // After stopSession sends session.close, interrupt, sayHello and sendTextQuery resolve false
    // instead of rejecting.
    assertEquals(true, resolved { voice.stopSession(it) })
    next("session.close")
    assertEquals(false, resolved { voice.interrupt(it) })
    assertEquals(false, resolved { voice.sayHello("hi", it) })
    assertEquals(false, resolved { voice.sendTextQuery("q", "a", it) })
  }
}
