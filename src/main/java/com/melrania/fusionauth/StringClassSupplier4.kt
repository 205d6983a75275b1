/*
 * Returns the nullable String? KType from typeOf, unlike the other String suppliers.
 */
package com.melrania.fusionauth

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringClassSupplier4 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<String?>()
  }
}
