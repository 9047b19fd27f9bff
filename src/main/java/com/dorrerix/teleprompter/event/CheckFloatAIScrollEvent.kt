/*
 * Field-less class that @Keep preserves; only its type carries information.
 */
package com.dorrerix.teleprompter.event

import androidx.annotation.Keep

@Keep
class CheckFloatAIScrollEvent
