/*
 * Logs args[0] at info level and returns true.
 */
package com.melrania.fusionauth

import android.util.Log

import kotlin.jvm.functions.Function1

class LogFirstArgFunction : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any {
    // This throws unless args has a first element that is a String.
    val message = args[0] as String
    Log.i("FusionAuthJS", message)
    return true
  }
}
