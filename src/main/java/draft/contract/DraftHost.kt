/*
 * Implementers expose the draft TextView and call their single observer on changes.
 */
package draft.contract

import android.widget.TextView

/**
 * 稿件文字：文字或字号变化时通知 [draftObserver]
 */
interface DraftHost {
    var draftObserver: Observer?

    fun getDraftText(): TextView

    interface Observer {
        fun onDraftChanged()
    }
}
