package com.prinotra.gestures.classifier;

/** The result of a classification: the nearest learned gesture and its distance. */
public class Distribution {
	private final String mBestIdentifier;
	private final String mBestLabel;
	private final double mBestDistance;

	public Distribution(String bestIdentifier, String bestLabel, double bestDistance) {
		mBestIdentifier = bestIdentifier;
		mBestLabel = bestLabel;
		mBestDistance = bestDistance;
	}

	public String getBestIdentifier() {
		return mBestIdentifier;
	}

	public String getBestLabel() {
		return mBestLabel;
	}

	public double getBestDistance() {
		return mBestDistance;
	}
}
