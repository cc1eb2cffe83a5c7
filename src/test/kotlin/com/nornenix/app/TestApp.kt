package com.nornenix.app

import android.os.Looper
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.soloader.SoLoader
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockingDetails
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Robolectric's application for the tests: React Native's native libraries can't load here. */
class TestMainApplication : MainApplication() {
  override fun onCreate() {
    SoLoader.setInTestMode()
    super.onCreate()
  }
}

/** Arguments' maps are JNI-backed; the tests use the Java-only ones on every thread. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
  }
}

/** Plays the JavaScript side: a live React instance whose device events are recorded. */
class TestReactContext : BridgeReactContext(RuntimeEnvironment.getApplication()) {
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()

  private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      events.add(eventName to data)
    }
  }

  override fun hasActiveReactInstance(): Boolean = true

  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T

  fun named(name: String): List<Any?> = events.filter { it.first == name }.map { it.second }

  /** The modules of the packages that MainApplication's React Native host registers, made once. */
  @Suppress("UNCHECKED_CAST")
  val registeredModules: Map<String, NativeModule> by lazy {
    val host = (applicationContext as ReactApplication).reactNativeHost
    val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
      .apply { isAccessible = true }
      .invoke(host) as List<ReactPackage>
    // React Native creates a BaseReactPackage's modules one by one, when JavaScript first asks.
    packages.filterNot { it is BaseReactPackage }
      .flatMap { it.createNativeModules(this) }
      .associateBy { it.name }
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(name: String): T = registeredModules.getValue(name) as T
}

/** How a promise settled: "resolve" or "reject", its arguments, and whether on the main thread. */
class Settled(val method: String, val args: List<Any?>, val onMainThread: Boolean)

/** Runs a module call and waits, idling the main looper, until its promise settles. */
fun settle(call: (Promise) -> Unit): Settled {
  var onMainThread = false
  val promise = mock(Promise::class.java) { onMainThread = Looper.myLooper() == Looper.getMainLooper(); null }
  call(promise)
  val deadline = System.currentTimeMillis() + 10_000
  while (true) {
    shadowOf(Looper.getMainLooper()).idle()
    mockingDetails(promise).invocations.firstOrNull()?.let {
      return Settled(it.method.name, it.arguments.toList(), onMainThread)
    }
    check(System.currentTimeMillis() < deadline) { "the promise never settled" }
    Thread.sleep(20)
  }
}

fun resolved(call: (Promise) -> Unit): Any? =
  settle(call).also { assertEquals("resolve", it.method) }.args.firstOrNull()

/** The rejection's code. */
fun rejected(call: (Promise) -> Unit): String =
  settle(call).also { assertEquals("reject", it.method) }.args[0] as String
