/*
 * Adapts TheaterActivity.onFrame into a no-argument function value that forwards each call.
 */
package com.cyvito.theater.ui

class FrameUpdate(
    private val activity: TheaterActivity
) : () -> Unit {

    override fun invoke() {
        activity.onFrame()
    }
}
