/*
 * Checks the payment module's Android side through settled promises. The Apple store calls resolve
 * to empty lists or false, apart from purchaseApple, which rejects with E_PLATFORM. launchAlipay
 * needs a current activity before it resolves, on the main thread, with a launch result.
 */
package com.nornenix.app.payment

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.nornenix.app.MainActivity
import com.nornenix.app.TestReactContext
import com.nornenix.app.rejected
import com.nornenix.app.resolved
import com.nornenix.app.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HeartPaymentModuleTest {
  private val context = TestReactContext()
  private val payment: HeartPaymentModule = context.module("HeartPayment")

  @Test
  fun appleStoreCallsSettleOnAndroid() {
    assertEquals(0, (resolved { payment.getStoreProducts(JavaOnlyArray.of("vip"), it) } as JavaOnlyArray).size())
    assertEquals(0, (resolved { payment.getUnfinishedAppleTransactions("u1", it) } as JavaOnlyArray).size())
    assertEquals("E_PLATFORM", rejected { payment.purchaseApple("vip", "u1", it) })
    assertEquals(false, resolved { payment.finishApple("t1", it) })
  }

  @Test
  fun launchAlipayRunsTheSdkFromTheCurrentActivity() {
    // No activity has been resumed on the context yet, so the launch rejects with the activity
    // error code.
    assertEquals("E_ALIPAY_ACTIVITY", rejected { payment.launchAlipay("order", it) })

    // onHostResume makes this never-created MainActivity the context's current activity.
    context.onHostResume(Robolectric.buildActivity(MainActivity::class.java).get())
    val settled = settle { payment.launchAlipay("app_id=1&biz_content=%7B%7D&sign=x", it) }
    assertEquals("resolve", settled.method)
    assertTrue(settled.onMainThread)
    val result = settled.args[0] as JavaOnlyMap
    assertEquals(true, result.getBoolean("launched"))
    assertNotNull(result.getString("resultStatus"))
    // The test requires only some status other than "9000", not a particular one.
    assertNotEquals("9000", result.getString("resultStatus"))
  }
}
