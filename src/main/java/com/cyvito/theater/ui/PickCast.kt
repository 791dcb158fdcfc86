/*
 * Wraps TheaterActivity.pickCast as a no-argument function object that simply forwards each
 * invocation.
 */
package com.cyvito.theater.ui

class PickCast(
    private val activity: TheaterActivity
) : () -> Unit {

    override fun invoke() {
        activity.pickCast()
    }
}
