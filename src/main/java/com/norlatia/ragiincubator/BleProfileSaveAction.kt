/*
 * Wraps four text inputs and the activity as a no-argument function whose invoke forwards them to
 * MainActivity.saveBleProfile and returns its result.
 */
package com.norlatia.ragiincubator

import android.widget.EditText

class BleProfileSaveAction(
    val serviceInput: EditText,
    val temperatureInput: EditText,
    val humidityInput: EditText,
    val vocInput: EditText,
    val activity: MainActivity
) : Function0<Any?> {
    override fun invoke(): Any? =
        MainActivity.saveBleProfile(serviceInput, temperatureInput, humidityInput, vocInput, activity)
}
