package com.prinotra.gestures;

/** A learned gesture as the list shows it. */
public class GestureInfo {
	public String identifier;
	public String label;
	public String description;

	public GestureInfo(String identifier, String label, String description) {
		this.identifier = identifier;
		this.label = label;
		this.description = description;
	}
}
