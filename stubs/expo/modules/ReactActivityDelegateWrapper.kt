// Stand-in for Expo's expo.modules.ReactActivityDelegateWrapper, which the `expo` npm package ships
// only as source that needs expo-modules-core's native build. It runs the React root as the
// delegate it wraps would: that delegate's main component and fabric setting.
package expo.modules

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/**
 * Unlike Expo's wrapper, this stub calls no lifecycle listeners from Expo packages.
 */
class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    val isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  // Protected in ReactActivityDelegate, so it is read from the wrapped delegate reflectively.
  override fun isFabricEnabled(): Boolean =
      ReactActivityDelegate::class.java.getDeclaredMethod("isFabricEnabled").run {
        isAccessible = true
        invoke(delegate) as Boolean
      }
}
