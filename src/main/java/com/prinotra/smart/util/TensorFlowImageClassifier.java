package com.prinotra.smart.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Trace;
import android.util.Log;

import com.prinotra.sdk.connection.ApplicationROBOTIS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Vector;

import org.tensorflow.Operation;
import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class TensorFlowImageClassifier implements Classifier {
	private static final String TAG = "TensorFlowImageClassifier";

	// Only return this many results with at least this confidence.
	private static final int MAX_RESULTS = 3;
	/**
	 * Static and overwritten by every create, so all instances share the threshold loaded last.
	 */
	public static float THRESHOLD = 0.9f;

	// Config values.
	private String inputName;
	private String outputName;
	private int inputSize;
	private int imageMean;
	private float imageStd;
	/**
	 * Also static: the latest create decides it for every instance.
	 */
	private static boolean isCustom = false;

	// Pre-allocated buffers.
	private Vector<String> labels = new Vector<String>();
	private int[] intValues;
	private float[] floatValues;
	private float[] outputs;
	private String[] outputNames;

	private boolean logStats = false;

	private TensorFlowInferenceInterface inferenceInterface;

	private TensorFlowImageClassifier() {
	}

	/**
	 * Initializes a native TensorFlow session for classifying images.
	 *
	 * @param assetManager  The asset manager to be used to load assets.
	 * @param modelFilename The filepath of the model GraphDef protocol buffer.
	 * @param labelFilename The filepath of label file for classes.
	 * @param inputSize     The input size. A square image of inputSize x inputSize is assumed.
	 * @param imageMean     The assumed mean of the image values.
	 * @param imageStd      The assumed std of the image values.
	 * @param inputName     The label of the image input node.
	 * @param outputName    The label of the output node.
	 */
	public static Classifier create(Context context,
			AssetManager assetManager, String modelFilename,
			String labelFilename, int inputSize, int imageMean,
			float imageStd, String inputName, String outputName,
			boolean isAsset) {
		TensorFlowImageClassifier c = new TensorFlowImageClassifier();
		c.inputName = inputName;
		c.outputName = outputName;

		// Used when ocvalue.txt is missing or unreadable. A line that fails to parse ends the read
		// and leaves the last good value before it.
		String value = "0.9";
		try {
			ApplicationROBOTIS rb = (ApplicationROBOTIS) context;
			String root = ApplicationROBOTIS.DB_DIR;
			String dir = root + "/ocvalue.txt";

			InputStream inputStream = new FileInputStream(dir);
			InputStreamReader isr = new InputStreamReader(inputStream);
			BufferedReader br = new BufferedReader(isr);

			// Each line must parse as a float; the last one wins.
			for (String readLine = ""; (readLine = br.readLine()) != null;) {
				Float.parseFloat(readLine);
				value = readLine;
			}
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		THRESHOLD = Float.parseFloat(value);

		if (isAsset) {
			// Read the label names into memory.
			String actualFilename = labelFilename
					.split("file:///android_asset/")[1];
			Log.i("ROBOTIS", "Reading labels from: " + actualFilename);
			BufferedReader br = null;
			try {
				InputStream ins = assetManager.open(actualFilename);
				InputStreamReader isr = new InputStreamReader(ins);
				br = new BufferedReader(isr);
				String line;
				while ((line = br.readLine()) != null)
					c.labels.add(line);
				br.close();
			} catch (IOException e) {
				throw new RuntimeException("Problem reading label file!", e);
			}
			c.inferenceInterface = new TensorFlowInferenceInterface(
					assetManager, modelFilename);

			isCustom = false;
		} else {
			// Read the label names into memory.
			Log.i("ROBOTIS", "Reading labels from: " + labelFilename);
			BufferedReader br = null;
			try {
				FileReader fileReader = new FileReader(labelFilename);
				br = new BufferedReader(fileReader);
				String line;
				while ((line = br.readLine()) != null)
					c.labels.add(line);
				br.close();
			} catch (Exception e) {
				throw new RuntimeException("Problem reading label file!", e);
			}

			InputStream customGraphInputStream = null;
			try {
				File file = new File(modelFilename);
				customGraphInputStream = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				throw new RuntimeException("Problem reading model file!", e);
			}

			if (customGraphInputStream != null) {
				c.inferenceInterface = new TensorFlowInferenceInterface(customGraphInputStream);
			}

			isCustom = true;
		}

		// Pre-allocate buffers.
		Operation operation = c.inferenceInterface.graphOperation(outputName);
		// The class count comes from dimension 1 of the output node, not from the label file. The
		// two may differ, and recognizeImage labels the extra classes "unknown".
		final int numClasses = (int) operation.output(0).shape().size(1);
		Log.i("ROBOTIS", "Read " + c.labels.size() + " labels, output layer size is " + numClasses);

		c.inputSize = inputSize;
		c.imageMean = imageMean;
		c.imageStd = imageStd;

		c.outputNames = new String[] {outputName};
		// Sized for an inputSize x inputSize bitmap, with three floats per pixel.
		c.intValues = new int[inputSize * inputSize];
		c.floatValues = new float[inputSize * inputSize * 3];
		c.outputs = new float[numClasses];

		return c;
	}

	@Override
	public List<Recognition> recognizeImage(final Bitmap bitmap) {
		// Log this method so that it can be analyzed with systrace.
		Trace.beginSection("recognizeImage");

		Trace.beginSection("preprocessBitmap");
		// Preprocess the image data from 0-255 int to normalized float based
		// on the provided parameters.
		bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0,
				bitmap.getWidth(), bitmap.getHeight());
		for (int i = 0; i < intValues.length; ++i) {
			final int val = intValues[i];
			// The ARGB int is split into R, G and B, and alpha is dropped. With imageMean 128 and
			// imageStd 128, a red of 255 becomes (255 - 128) / 128 ≈ 0.99.
			floatValues[i * 3 + 0] = (((val >> 16) & 0xFF) - imageMean)
					/ imageStd;
			floatValues[i * 3 + 1] = (((val >> 8) & 0xFF) - imageMean)
					/ imageStd;
			floatValues[i * 3 + 2] = ((val & 0xFF) - imageMean) / imageStd;
		}
		Trace.endSection();

		// Copy the input data into TensorFlow.
		Trace.beginSection("feed");
		// Shape [1, inputSize, inputSize, 3]: one image, height, width, channels.
		inferenceInterface.feed(inputName, floatValues, 1, inputSize,
				inputSize, 3);
		Trace.endSection();

		// Run the inference call.
		Trace.beginSection("run");
		inferenceInterface.run(outputNames, logStats);
		Trace.endSection();

		// Copy the output Tensor back into the output array.
		Trace.beginSection("fetch");
		inferenceInterface.fetch(outputName, outputs);
		Trace.endSection();

		// Find the best classifications.
		PriorityQueue<Recognition> pq = new PriorityQueue<Recognition>(
				MAX_RESULTS, new Comparator<Recognition>() {
			@Override
			public int compare(Recognition lhs, Recognition rhs) {
				// Intentionally reversed to put high confidence at the
				// head of the queue.
				return Float.compare(rhs.getConfidence(),
						lhs.getConfidence());
			}
		});
		// Only scores strictly above THRESHOLD enter the queue, with index i as the id.
		for (int i = 0; i < outputs.length; ++i) {
			if (isCustom) {
				if (outputs[i] > THRESHOLD) {
					String label = "unknown";
					if (labels.size() > i) {
						label = labels.get(i);
					}
					pq.add(new Recognition("" + i, label, outputs[i], null));
				}
			} else {
				if (outputs[i] > THRESHOLD) {
					String label = "unknown";
					if (labels.size() > i) {
						label = labels.get(i);
					}
					pq.add(new Recognition("" + i, label, outputs[i], null));
				}
			}
		}
		final ArrayList<Recognition> recognitions = new ArrayList<Recognition>();
		// Fewer than MAX_RESULTS results, or none, come back when few scores pass.
		int recognitionsSize = Math.min(pq.size(), MAX_RESULTS);
		for (int i = 0; i < recognitionsSize; ++i) {
			recognitions.add(pq.poll());
		}
		Trace.endSection(); // "recognizeImage"

		return recognitions;
	}

	@Override
	public void enableStatLogging(boolean logStats) {
		this.logStats = logStats;
	}

	@Override
	public String getStatString() {
		return inferenceInterface.getStatString();
	}

	@Override
	public void close() {
		inferenceInterface.close();
	}
}
