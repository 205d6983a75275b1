package app

import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.robolectric.RuntimeEnvironment

/** Attaches [module] to the application as the Expo host does, runs its OnCreate and records its events. */
class ModuleHost<M : Module>(val module: M) {
  val app = RuntimeEnvironment.getApplication()
  val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  val definition: ModuleDefinitionData

  init {
    module.appContext = AppContext(ReactContext(app)) { name, body -> events += name to body }
    definition = module.definition()
    definition.onCreate?.invoke()
  }

  fun call(function: String, vararg args: Any?): Any? = definition.call(function, *args)
}
