/*
 * A frame layout that holds a full-width DraftText; setDraftObserver routes its draft-change
 * events to the host's recalculate.
 */
package lib.prompter.app.views.draft

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.dorrerix.teleprompter.views.draft.DraftText
import draft.contract.DraftHost as TextObserverHost

/**
 * 稿件视图：内含稿件文字 [DraftText]，文字或字号变化时让宿主重新计算
 */
class DraftView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * The text is added at construction, matching the parent's width and wrapping its own height.
     */
    private val draftText = DraftText(context).also {
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setDraftObserver(host: DraftHost) {
        // Assigning replaces any earlier observer, so only the last host set is asked to
        // recalculate.
        draftText.draftObserver = object : TextObserverHost.Observer {
            override fun onDraftChanged() {
                host.recalculate()
            }
        }
    }

    fun getDraftText(): TextView = draftText
}
