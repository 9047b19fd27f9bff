// Stand-in for Jay-Goo RangeSeekBar's com.jaygoo.widget.OnRangeChangedListener (the library is on
// JitPack only): the callbacks of the stand-in RangeSeekBar view.
package com.jaygoo.widget

interface OnRangeChangedListener {

    /** isFromUser is false when the value was set by setProgress. */
    fun onRangeChanged(view: RangeSeekBar?, leftValue: Float, rightValue: Float, isFromUser: Boolean)

    fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean)

    fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean)
}
