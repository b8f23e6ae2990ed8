package com.prinotra.smart.util;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/** Recognises what an image shows. */
public interface Classifier {

	/** One result: the class id (its index in the labels), its label and the confidence. */
	class Recognition {
		private final String id;
		private final String title;
		private final Float confidence;

		public Recognition(String id, String title, Float confidence, RectF location) {
			this.id = id;
			this.title = title;
			this.confidence = confidence;
		}

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public Float getConfidence() {
			return confidence;
		}

		@Override
		public String toString() {
			return "[" + id + "] " + title + " " + String.format("(%.1f%%) ", confidence * 100.0f);
		}
	}

	List<Recognition> recognizeImage(Bitmap bitmap);

	void enableStatLogging(boolean debug);

	String getStatString();

	void close();
}
