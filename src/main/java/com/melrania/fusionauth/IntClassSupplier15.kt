/*
 * Returns the non-nullable Int KType from typeOf whenever invoked as a Function0.
 */
package com.melrania.fusionauth

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntClassSupplier15 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<Int>()
  }
}
