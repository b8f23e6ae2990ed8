package com.prinotra.smart.util;

/** Gets each block of samples that MicrophoneInput reads. */
public interface MicrophoneInputListener {
	void processAudioFrame(short[] audioFrame);
}
