// Stand-in for the sign-in SDK's number-auth page model (a sign-in service, not rebuilt).
package com.alicom.fusion.auth.numberauth

class FusionNumberAuthModel {
  /** True once the page was switched to SMS-code login. */
  var smsLogin = false
    private set

  fun otherPhoneLogin() {
    smsLogin = true
  }
}
