// Stand-in for Expo's module definition DSL and for the host's side of a call: JS values
// (numbers as Double, objects as Map) are converted to each argument's KType before the body runs.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KType
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor

class FunctionDefinition(
  val types: List<KType>,
  private val body: (Array<Any?>, Promise) -> Unit,
) {
  fun call(args: List<Any?>, promise: Promise) {
    require(args.size <= types.size) { "expected ${types.size} arguments, got ${args.size}" }
    body(Array(types.size) { convert(args.getOrNull(it), types[it]) }, promise)
  }
}

class ModuleDefinitionData(
  val name: String,
  val onCreate: (() -> Unit)?,
  val events: List<String>,
  val functions: Map<String, FunctionDefinition>,
) {
  /** Calls [function] as JS would; returns what it resolves with, or throws its rejection. */
  fun call(function: String, vararg args: Any?): Any? {
    val definition = requireNotNull(functions[function]) { "$name has no function $function" }
    val promise = Promise()
    try {
      definition.call(args.toList(), promise)
    } catch (e: Throwable) {
      if (!promise.settled) promise.reject("ERR_FUNCTION_CALL", e.message ?: e.toString(), e)
    }
    // The promise must settle before the body returns, so a promise resolved later, such as from
    // another thread, fails this check here, whereas an Expo AsyncFunction may settle its promise
    // at any later time.
    check(promise.settled) { "$name.$function did not settle" }
    promise.error?.let { throw it }
    return promise.value
  }
}

class ModuleDefinitionBuilder {
  private var name = ""
  private var onCreate: (() -> Unit)? = null
  private val events = mutableListOf<String>()
  private val functions = linkedMapOf<String, FunctionDefinition>()

  fun Name(name: String) {
    this.name = name
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun <R> Function(name: String, body: () -> R) = define(name, emptyList()) { _ -> body() }

  fun <R> AsyncFunction(name: String, body: () -> R) = define(name, emptyList()) { _ -> body() }

  fun Function(name: String, types: Array<Function0<KType>>, body: Function1<Array<Any?>, Any?>) =
    define(name, types.map { it() }) { body.invoke(it) }

  @JvmName("FunctionLambda")
  fun Function(name: String, types: Array<Function0<KType>>, body: (Array<Any?>) -> Any?) =
    define(name, types.map { it() }, body)

  fun AsyncFunction(name: String, types: Array<Function0<KType>>, body: Function2<Array<Any?>, Promise, Unit>) {
    functions[name] = FunctionDefinition(types.map { it() }) { args, promise -> body.invoke(args, promise) }
  }

  fun define(name: String, types: List<KType>, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(types) { args, promise -> promise.resolve(body(args)) }
  }

  fun build() = ModuleDefinitionData(name, onCreate, events.toList(), functions.toMap())
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

/** Converts one JS value to [type]: a Double for an Int or Long, a Map for a Record. */
fun convert(value: Any?, type: KType): Any? {
  if (value == null) {
    require(type.isMarkedNullable) { "null given for non-null $type" }
    return null
  }
  val kClass = type.classifier as KClass<*>
  // Only Int, Long, Double and Record get a conversion, so a JS number passed for a Float
  // parameter is a Double and throws below, unlike Expo, which converts numbers to Float too.
  return when {
    kClass == Int::class -> (value as Number).toInt()
    kClass == Long::class -> (value as Number).toLong()
    kClass == Double::class -> (value as Number).toDouble()
    kClass.isSubclassOf(Record::class) -> toRecord(value as Map<*, *>, kClass)
    kClass.isInstance(value) -> value
    else -> throw IllegalArgumentException("${value::class.simpleName} given for $type")
  }
}

private fun toRecord(map: Map<*, *>, kClass: KClass<*>): Any {
  val constructor = requireNotNull(kClass.primaryConstructor) { "$kClass has no constructor" }
  val arguments = constructor.parameters
    .filter { map.containsKey(it.name) || !it.isOptional }
    .associateWith { convert(map[it.name], it.type) }
  val record = constructor.callBy(arguments)
  kClass.memberProperties
    .filter { it.findAnnotation<Field>() != null && it is KMutableProperty1 && map.containsKey(it.name) }
    .forEach { (it as KMutableProperty1<Any, Any?>).set(record, convert(map[it.name], it.returnType)) }
  return record
}
