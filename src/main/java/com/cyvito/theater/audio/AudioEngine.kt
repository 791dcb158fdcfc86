/*
 * Holds the one sample rate that the audio inputs and outputs use.
 */
package com.cyvito.theater.audio

const val SAMPLE_RATE = 44100
