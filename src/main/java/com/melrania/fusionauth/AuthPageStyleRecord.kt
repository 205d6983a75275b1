/*
 * Expo record whose @Field properties are filled from a JavaScript object; any key the caller
 * leaves out keeps the default shown here.
 */
package com.melrania.fusionauth

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class AuthPageStyleRecord : Record {
    /**
     * Colours here are hex strings, while AuthPageStyle holds them as Int values.
     */
    @Field
    var pageBackgroundColor: String = "#F5F1EA"
    @Field
    var primaryColor: String = "#3B6FD4"
    @Field
    var textColor: String = "#2B2825"
    @Field
    var subTextColor: String = "#716B62"
    @Field
    var surfaceColor: String = "#FFFFFF"
    @Field
    var borderColor: String = "#E3DCD1"
    @Field
    var authHorizontalPadding: Int = 32
    @Field
    var loginButtonText: String = "本机号码一键登录"
    @Field
    var switchLoginText: String = "其他手机号登录"
    /**
     * The agreement entries have no default and stay null when not supplied.
     */
    @Field
    var agreementOneName: String? = null
    @Field
    var agreementOneUrl: String? = null
    @Field
    var agreementTwoName: String? = null
    @Field
    var agreementTwoUrl: String? = null
}
