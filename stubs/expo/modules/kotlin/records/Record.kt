// Stand-in for expo-modules-core's Record marker interface (source only, not buildable here):
// expo-splash-screen's SplashScreenOptions implements it, so SplashScreenManager needs it to run.
package expo.modules.kotlin.records

interface Record
