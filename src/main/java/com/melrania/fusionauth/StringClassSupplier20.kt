/*
 * Returns the non-nullable String KType from typeOf each time it is invoked.
 */
package com.melrania.fusionauth

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringClassSupplier20 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
