/*
 * Function object that forwards a scene index unchanged to TheaterActivity.showSceneMenu.
 */
package com.cyvito.theater.ui

class ShowSceneMenu(
    private val activity: TheaterActivity
) : (Int) -> Unit {

    override fun invoke(sceneIndex: Int) {
        activity.showSceneMenu(sceneIndex)
    }
}
