/*
 * Hosts the React Native component "Heart" and decides whether leaving the app opens the floating
 * call window. setCompanionSessionActive sets the flag that onUserLeaveHint reads,
 * suppressNextCompanionWindow skips exactly one such opening, and onResume hides the overlay
 * again.
 */
package com.nornenix.app

import com.facebook.react.ReactActivity
import com.nornenix.app.pip.CompanionCallService

class MainActivity : ReactActivity() {
  private var companionSessionActive = false
  private var suppressCompanionWindow = false

  override fun getMainComponentName(): String = "Heart"

  fun setCompanionSessionActive(active: Boolean) {
    companionSessionActive = active
  }

  /**
   * The next time the user leaves the app (to the overlay-permission screen), no floating window
   * opens.
   */
  fun suppressNextCompanionWindow() {
    suppressCompanionWindow = true
  }

  override fun onUserLeaveHint() {
    super.onUserLeaveHint()
    if (suppressCompanionWindow) {
      suppressCompanionWindow = false
    } else if (companionSessionActive) {
      CompanionCallService.showOverlay(this)
    }
  }

  override fun onResume() {
    // Runs before super.onResume, so the overlay is hidden even when the rest of resume throws.
    CompanionCallService.hideOverlay()
    super.onResume()
  }
}
