package com.norlatia.ragiincubator

import android.widget.EditText

/**
 * Captures four inputs and the activity and passes them unchanged to the MainActivity static
 * function each time it is invoked.
 */
class MainActivityExternalSyntheticLambda18(
    val firstInput: EditText,
    val secondInput: EditText,
    val thirdInput: EditText,
    val fourthInput: EditText,
    val activity: MainActivity
) : Function0<Any?> {
    override fun invoke(): Any? =
        MainActivity.`$r8$lambda$D3Rent9HPqHNWMEiXlkfTFtUj8c`(firstInput, secondInput, thirdInput, fourthInput, activity)
}
