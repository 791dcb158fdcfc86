/*
 * Plays a local video file full screen and closes itself when playback ends or fails. open passes
 * the file's absolute path as an extra. onCreate turns that path back into a file URI for a
 * VideoView on a black frame, adds a MediaController, and starts playback once the video is
 * prepared. Focus changes reapply immersive mode, and onPause pauses playback.
 */
package com.cyvito.theater.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView
import java.io.File

/**
 * Player wideo oparty o wbudowany [android.widget.VideoView]
 * + [android.widget.MediaController].
 */
class VideoPlayerActivity : Activity() {

    private lateinit var video: VideoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while this window is visible during playback.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Without a path, the activity closes before any view is built, so video stays
        // uninitialized.
        val path = intent.getStringExtra(EXTRA_FILE) ?: run {
            finish(); return
        }

        val root = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }
        video = VideoView(this)
        root.addView(
            video,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER
            )
        )
        setContentView(root)

        val controller = MediaController(this).apply { setAnchorView(video) }
        video.setMediaController(controller)
        video.setVideoURI(Uri.fromFile(File(path)))

        // Playback starts only after preparation, because starting earlier would have nothing to
        // play.
        video.setOnPreparedListener {
            video.start()
        }
        video.setOnCompletionListener {
            // Po zakończeniu filmu zamknij okno.
            finish()
        }
        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own.
        video.setOnErrorListener { _, _, _ ->
            finish()
            true
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Dialogs and other focus changes can clear the hidden-bar flags, so they are applied
        // again each time focus returns.
        if (hasFocus) immersive()
    }

    override fun onPause() {
        super.onPause()
        // Guards the early-finish case from onCreate, where video was never assigned.
        if (::video.isInitialized) video.pause()
    }

    companion object {
        const val EXTRA_FILE = "file"

        /**
         * Only the absolute path string is sent; onCreate rebuilds a file URI from it.
         */
        fun open(a: Activity, file: File) {
            a.startActivity(
                Intent(a, VideoPlayerActivity::class.java)
                    .putExtra(EXTRA_FILE, file.absolutePath)
            )
        }
    }
}
