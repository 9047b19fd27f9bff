/*
 * Exposes a text view as a DraftHost and notifies the registered observer whenever the text or its
 * size changes, so the observer can react to any edit.
 */
package com.dorrerix.teleprompter.views.draft

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import draft.contract.DraftHost

class DraftText
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatTextView(context, attrs, defStyle), DraftHost {
    // Stays null until a host assigns it; until then changes go unreported.
    override var draftObserver: DraftHost.Observer? = null
    override fun getDraftText(): TextView = this

    override fun onTextChanged(text: CharSequence, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        draftObserver?.onDraftChanged()
    }

    // Only the unit-taking overload is overridden to notify the observer.
    override fun setTextSize(unit: Int, size: Float) {
        super.setTextSize(unit, size)
        draftObserver?.onDraftChanged()
    }
}
