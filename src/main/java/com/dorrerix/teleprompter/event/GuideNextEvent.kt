/*
 * Empty EventBus event posted when a guide's next button is tapped.
 */
package com.dorrerix.teleprompter.event

class GuideNextEvent {
}
