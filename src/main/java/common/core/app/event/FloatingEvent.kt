package common.core.app.event

/**
 * The floating prompter window was opened (true) or closed (false).
 */
class FloatingEvent(val isFloating: Boolean)
