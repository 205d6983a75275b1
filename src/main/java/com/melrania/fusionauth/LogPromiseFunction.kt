/*
 * Logs the first argument at info level, then resolves the promise with true.
 */
package com.melrania.fusionauth

import android.util.Log

import expo.modules.kotlin.Promise

import kotlin.jvm.functions.Function2

class LogPromiseFunction : Function2<Array<Any?>, Promise, kotlin.Unit> {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    // A missing or non-String first argument throws before the promise is resolved.
    Log.i("FusionAuthJS", args[0] as String)
    promise.resolve(true)
  }
}
