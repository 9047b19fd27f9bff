package app.project.prompter.event

/**
 * A volume or media key pressed on the prompter screen; [type] is the page shown at the time.
 */
class HardwareKeyEvent(val keyCode: Int, val type: Int)
