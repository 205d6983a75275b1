/*
 * Returns the KType of AuthPageStyleRecord, built by typeOf, each time it is invoked.
 */
package com.melrania.fusionauth

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AuthPageStyleClassSupplier12 : Function0<KType> {
  override fun invoke(): KType {
    return typeOf<AuthPageStyleRecord>()
  }
}
