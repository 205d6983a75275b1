package com.melrania.fusionauth

import record.RecordEntity
import record.RecordField

/**
 * Colors are kept as #RRGGBB strings and must become Ints to fill AuthPageStyle.
 */
class AuthPageStyleRecord : RecordEntity {
    @RecordField
    var pageBackgroundColor: String = "#F5F1EA"
    @RecordField
    var primaryColor: String = "#3B6FD4"
    @RecordField
    var textColor: String = "#2B2825"
    @RecordField
    var subTextColor: String = "#716B62"
    @RecordField
    var surfaceColor: String = "#FFFFFF"
    @RecordField
    var borderColor: String = "#E3DCD1"
    @RecordField
    var authHorizontalPadding: Int = 32
    @RecordField
    var loginButtonText: String = "本机号码一键登录"
    @RecordField
    var switchLoginText: String = "其他手机号登录"
    /**
     * Both agreement name/URL pairs default to null and remain nullable in AuthPageStyle.
     */
    @RecordField
    var agreementOneName: String? = null
    @RecordField
    var agreementOneUrl: String? = null
    @RecordField
    var agreementTwoName: String? = null
    @RecordField
    var agreementTwoUrl: String? = null
}
