/*
 * Wraps TheaterActivity.importCharacter as a no-argument function object that simply forwards each
 * invocation.
 */
package com.cyvito.theater.ui

class ImportCharacter(
    private val activity: TheaterActivity
) : () -> Unit {

    override fun invoke() {
        activity.importCharacter()
    }
}
