// Stand-in for Jay-Goo RangeSeekBar's com.jaygoo.widget.SeekBar: the thumb of the stand-in
// RangeSeekBar, holding its value.
package com.jaygoo.widget

class SeekBar internal constructor() {

    /** The thumb's value, between the bar's rsb_min and rsb_max. */
    var progress: Float = 0f
        internal set
}
