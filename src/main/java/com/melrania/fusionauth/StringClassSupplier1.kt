/*
 * Returns the non-nullable String KType from typeOf each time it is invoked.
 */
package com.melrania.fusionauth

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Expo 的 AsyncFunction 通过这些类型描述获取参数的 KType。
object StringClassSupplier1 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
