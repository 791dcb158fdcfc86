/*
 * Function object that forwards a scene index plus start and end milliseconds unchanged to
 * TheaterActivity.showRangeMenu.
 */
package com.cyvito.theater.ui

class ShowRangeMenu(
    private val activity: TheaterActivity
) : (Int, Long, Long) -> Unit {

    override fun invoke(
        sceneIndex: Int,
        startMs: Long,
        endMs: Long
    ) {
        activity.showRangeMenu(sceneIndex, startMs, endMs)
    }
}
