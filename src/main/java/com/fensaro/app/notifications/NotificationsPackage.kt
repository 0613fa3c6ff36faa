/*
 * Builds a new accounting module and a new live-update module each time React asks, both holding
 * the given context. It supplies no native views.
 */
package com.fensaro.app.notifications

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers the notification modules that the app's JavaScript calls. */
class NotificationsPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(AccountingExpandableNotificationModule(reactContext), LiveUpdateModule(reactContext))

  override fun createViewManagers(
      reactContext: ReactApplicationContext
  ): List<ViewManager<*, *>> = emptyList()
}
