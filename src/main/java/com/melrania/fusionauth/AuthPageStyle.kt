/*
 * Read-only holder for the auth page's Int colours, horizontal padding, button labels and two
 * optional agreement name and URL pairs.
 */
package com.melrania.fusionauth

internal class AuthPageStyle(
    val pageBackgroundColor: Int,
    val primaryColor: Int,
    val textColor: Int,
    val subTextColor: Int,
    val surfaceColor: Int,
    val borderColor: Int,
    val authHorizontalPadding: Int,
    val loginButtonText: String,
    val switchLoginText: String,
    val agreementOneName: String?,
    val agreementOneUrl: String?,
    val agreementTwoName: String?,
    val agreementTwoUrl: String?
)
