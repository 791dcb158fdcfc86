/*
 * Function object that passes each AudioClip it receives straight to TheaterActivity.showClipMenu.
 */
package com.cyvito.theater.ui

import com.cyvito.core.model.AudioClip

class ShowClipMenu(
    private val activity: TheaterActivity
) : (AudioClip) -> Unit {

    override fun invoke(clip: AudioClip) {
        activity.showClipMenu(clip)
    }
}
