/*
 * Returns the non-nullable Boolean KType from typeOf whenever invoked as a Function0.
 */
package com.melrania.fusionauth

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BooleanClassSupplier3 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<Boolean>()
  }
}
