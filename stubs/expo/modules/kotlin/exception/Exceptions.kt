// Stand-in for Expo's exception types that the modules throw.
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : IllegalStateException("The react context has been lost")
}
