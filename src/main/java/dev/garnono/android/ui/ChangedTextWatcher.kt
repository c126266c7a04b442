/*
 * Adapts TextWatcher so that each text change sends the full current text, as a non-null string,
 * to one callback.
 */
package dev.garnono.android.ui

import android.text.Editable
import android.text.TextWatcher

internal class ChangedTextWatcher(private val changed: (String) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Null text is passed on as an empty string.
        changed(s?.toString().orEmpty())
    }

    override fun afterTextChanged(s: Editable?) {}
}
