/*
 * Sets up the process: its React Native host turns developer support off and registers
 * MainReactPackage plus HeartPackage, while onCreate initialises SoLoader with the merged
 * native-library mapping.
 */
package com.nornenix.app

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

open class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getUseDeveloperSupport(): Boolean = false

    override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), HeartPackage())
  }

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, OpenSourceMergedSoMapping)
  }
}
