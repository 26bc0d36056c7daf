// Stand-in for the device at each Robolectric test's start (robolectric.properties application=):
// registers the decoders and gives the Widevine module a fresh store of offline key sets.
package com.bradavio.drmx.stubs.device

import android.app.Application

class DeviceApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    WidevineModuleShadow.reset()
    Decoders.register()
  }
}
