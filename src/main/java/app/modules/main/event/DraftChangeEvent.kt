package app.modules.main.event

import com.dorrerix.teleprompter.data.entities.Draft

enum class DraftChangeType {
    ADD, UPDATE
}

/**
 * A draft was saved in the editor: added or updated.
 */
class DraftChangeEvent(val type: DraftChangeType, val draft: Draft)
