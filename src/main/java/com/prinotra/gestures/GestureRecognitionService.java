/*
 * Two inputs drive the service: sensor events feed a small state machine in onSensorChanged, and
 * clients control it through the binder in mBinder. mSamples holds the loaded training set, and
 * save rewrites the whole set to disk after each change. load reads again only when the set name
 * changes, and setActiveDir clears the cached name, so it should be called before the first load
 * to point file() at the right folder. Listeners are notified while iterating over a copy, so a
 * callback may register or unregister.
 */
package com.prinotra.gestures;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.prinotra.gestures.classifier.Distribution;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Gesture recognition from the accelerometer. A gesture is the stretch of samples from the first
 * one that moves (|a| off gravity by more than START_THRESHOLD) until the phone has rested for
 * REST_SAMPLES samples. In learn mode it is kept under the identifier set last; in classification
 * mode it is compared, by dynamic time warping, with every kept sample and the nearest is
 * reported. The training set lives in <active dir>/<set>.gst, so it survives a restart.
 */
public class GestureRecognitionService extends Service implements SensorEventListener {

	/**
	 * Deviation of |a| from gravity in m/s²: above 2 starts a gesture, below 1 counts as rest, and
	 * in between a running gesture goes on with its rest count reset.
	 */
	static final float START_THRESHOLD = 2.0f;
	static final float REST_THRESHOLD = 1.0f;
	/**
	 * REST_SAMPLES resting samples end a gesture and are then trimmed off; the rest must have at
	 * least MIN_SAMPLES samples to count.
	 */
	static final int REST_SAMPLES = 10;
	static final int MIN_SAMPLES = 5;

	/**
	 * One training recording: its identifier, label and description plus the raw x, y, z values,
	 * one row of three floats per sensor event.
	 */
	static class Sample {
		String identifier;
		String label;
		String description;
		float[][] data;
	}

	private final List<IGestureRecognitionListener> mListeners = new ArrayList<IGestureRecognitionListener>();
	private final List<Sample> mSamples = new ArrayList<Sample>();
	/**
	 * Samples of the gesture being recorded, including its trailing rest samples until they are
	 * trimmed.
	 */
	private final List<float[]> mCurrent = new ArrayList<float[]>();
	private String mActiveDir;
	private String mTrainingSet;
	private boolean mClassifying = false;
	private boolean mLearning = false;
	private String mLabel;
	private String mIdentifier;
	private String mDescription;
	/**
	 * The sample from the most recent learn, so cancelGesture can remove just that one.
	 */
	private Sample mLastLearned;
	private boolean mRecording = false;
	/**
	 * Consecutive samples below REST_THRESHOLD; any larger motion resets it to 0.
	 */
	private int mRestCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		SensorManager manager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer nothing is registered and no gesture is ever detected.
		if (accelerometer != null)
			manager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onDestroy() {
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events outside learn and classification modes are dropped, so a gesture can only start
		// while a mode is on.
		if (!mLearning && !mClassifying)
			return;
		// Copies the three axes out of the event, since the framework may reuse its values array.
		float[] value = {event.values[0], event.values[1], event.values[2]};
		// At rest the magnitude is about 9.81, so motion is near 0; a jolt to 13 m/s² gives about
		// 3.2 and starts a gesture.
		float motion = Math.abs((float) Math.sqrt(value[0] * value[0] + value[1] * value[1] + value[2] * value[2]) - SensorManager.GRAVITY_EARTH);
		if (!mRecording) {
			if (motion > START_THRESHOLD) {
				mRecording = true;
				mRestCount = 0;
				mCurrent.clear();
				// The triggering sample becomes the first sample of the gesture.
				mCurrent.add(value);
			}
			return;
		}
		mCurrent.add(value);
		mRestCount = motion < REST_THRESHOLD ? mRestCount + 1 : 0;
		if (mRestCount >= REST_SAMPLES) {
			mRecording = false;
			// Drops the trailing rest samples into a new list: 25 recorded samples leave 15, which
			// is enough, while 14 would leave 4 and be discarded.
			List<float[]> gesture = new ArrayList<float[]>(mCurrent.subList(0, mCurrent.size() - REST_SAMPLES));
			if (gesture.size() >= MIN_SAMPLES)
				onGesture(gesture.toArray(new float[0][]));
		}
	}

	private void onGesture(float[][] gesture) {
		try {
			// Learning wins when both modes are on.
			if (mLearning) {
				Sample sample = new Sample();
				sample.identifier = mIdentifier;
				sample.label = mLabel;
				sample.description = mDescription;
				sample.data = gesture;
				// Every learned gesture is a new sample, so one identifier can collect several
				// recordings; the set is saved right away.
				mSamples.add(sample);
				mLastLearned = sample;
				save();
				for (IGestureRecognitionListener listener : new ArrayList<IGestureRecognitionListener>(mListeners))
					listener.onGestureLearned(mIdentifier);
			} else {
				Sample best = null;
				double bestDistance = Double.MAX_VALUE;
				// Nearest neighbour over all samples; on a tie the earlier sample stays because
				// the comparison is strict.
				for (Sample sample : mSamples) {
					double distance = distance(gesture, sample.data);
					if (distance < bestDistance) {
						bestDistance = distance;
						best = sample;
					}
				}
				// An empty training set reports nothing.
				if (best == null)
					return;
				// Only the closest match is reported, with its distance.
				Distribution distribution = new Distribution(best.identifier, best.label, bestDistance);
				for (IGestureRecognitionListener listener : new ArrayList<IGestureRecognitionListener>(mListeners))
					listener.onGestureRecognized(distribution);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/** Dynamic time warping: the least sum of sample-to-sample distances along a warping path. */
	static double distance(float[][] a, float[][] b) {
		// cost[i][j] is the best total for aligning the first i samples of a with the first j of
		// b; row 0 and column 0 stay at MAX_VALUE apart from cost[0][0], so every path starts at
		// the first pair.
		double[][] cost = new double[a.length + 1][b.length + 1];
		for (double[] row : cost)
			java.util.Arrays.fill(row, Double.MAX_VALUE);
		cost[0][0] = 0;
		for (int i = 1; i <= a.length; i++) {
			for (int j = 1; j <= b.length; j++) {
				double dx = a[i - 1][0] - b[j - 1][0];
				double dy = a[i - 1][1] - b[j - 1][1];
				double dz = a[i - 1][2] - b[j - 1][2];
				double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
				// Each cell extends the cheapest of a diagonal match, a step in a only or a step
				// in b only; for a = {p, q} and b = {p}, cost[1][1] is 0 and cost[2][1] is |q -
				// p|.
				cost[i][j] = d + Math.min(cost[i - 1][j - 1], Math.min(cost[i - 1][j], cost[i][j - 1]));
			}
		}
		// The total is a sum along the path, not an average, so it grows with the length of the
		// gestures as well as with how much they differ.
		return cost[a.length][b.length];
	}

	private File file(String trainingSet) {
		// The set name plus .gst, inside the active folder.
		return new File(mActiveDir, trainingSet + ".gst");
	}

	private void load(String trainingSet) {
		// Same name means nothing is reread, so changes held in memory stay; setActiveDir nulls
		// the name to force a reread.
		if (trainingSet.equals(mTrainingSet))
			return;
		mTrainingSet = trainingSet;
		// Cleared before reading, so a missing or unreadable file leaves an empty set under the
		// new name.
		mSamples.clear();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file(trainingSet)));
			String line;
			while ((line = reader.readLine()) != null) {
				// Tab-separated fields are identifier, label, description and points; the -1 limit
				// keeps empty fields, and lines with fewer than four fields are skipped.
				String[] parts = line.split("\t", -1);
				if (parts.length < 4)
					continue;
				Sample sample = new Sample();
				sample.identifier = parts[0];
				sample.label = parts[1];
				sample.description = parts[2];
				// Points are split on ';' and their x, y, z on ',', the layout save writes.
				String[] points = parts[3].split(";");
				sample.data = new float[points.length][3];
				for (int i = 0; i < points.length; i++) {
					String[] xyz = points[i].split(",");
					for (int k = 0; k < 3; k++)
						sample.data[i][k] = Float.parseFloat(xyz[k]);
				}
				mSamples.add(sample);
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void save() {
		try {
			// Rewrites the whole file from mSamples, so after each successful write the file
			// matches memory.
			FileWriter writer = new FileWriter(file(mTrainingSet));
			for (Sample sample : mSamples) {
				StringBuilder line = new StringBuilder();
				// A null identifier, label or description is written as the text null.
				line.append(sample.identifier).append('\t').append(sample.label).append('\t').append(sample.description).append('\t');
				for (int i = 0; i < sample.data.length; i++) {
					if (i > 0)
						line.append(';');
					line.append(sample.data[i][0]).append(',').append(sample.data[i][1]).append(',').append(sample.data[i][2]);
				}
				writer.write(line.append('\n').toString());
			}
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binder for clients; its methods change the same fields the sensor callbacks use.
	 */
	private final IGestureRecognitionService.Stub mBinder = new IGestureRecognitionService.Stub() {
		@Override
		public void setActiveDir(String dir) {
			// A new folder clears the cached set name so the next load reads from it; mSamples
			// stays as it is until then.
			if (!dir.equals(mActiveDir))
				mTrainingSet = null;
			mActiveDir = dir;
		}

		@Override
		public void startClassificationMode(String trainingSet) {
			load(trainingSet);
			// Set after load so the samples are in place before any gesture is compared.
			mClassifying = true;
		}

		@Override
		public void startLearnMode(String trainingSet, String label) {
			load(trainingSet);
			mLabel = label;
			mLearning = true;
			// Drops any gesture in progress, so the next learned one starts after this call.
			mRecording = false;
		}

		@Override
		public void stopLearnMode() {
			mLearning = false;
			// Any gesture that is partly recorded is discarded.
			mRecording = false;
		}

		@Override
		public void cancelGesture(String trainingSet) {
			// If the set name changed, load has cleared the list, mLastLearned is no longer in it,
			// and nothing is removed or saved.
			load(trainingSet);
			if (mLastLearned != null && mSamples.remove(mLastLearned))
				save();
			// Cleared either way, so a second cancel does nothing.
			mLastLearned = null;
		}

		@Override
		public void setIdentifier(String identifier) {
			mIdentifier = identifier;
		}

		@Override
		public void setDescription(String description) {
			mDescription = description;
		}

		@Override
		public void registerListener(IGestureRecognitionListener listener) {
			// Duplicates are ignored, so each listener is called once per event.
			if (!mListeners.contains(listener))
				mListeners.add(listener);
		}

		@Override
		public void unregisterListener(IGestureRecognitionListener listener) {
			mListeners.remove(listener);
		}

		@Override
		public List<GestureInfo> getGestureInfoList(String trainingSet) {
			// One entry per identifier, taking the label and description of its first sample in
			// list order.
			load(trainingSet);
			List<GestureInfo> list = new ArrayList<GestureInfo>();
			for (Sample sample : mSamples) {
				boolean known = false;
				for (GestureInfo info : list)
					known |= info.identifier.equals(sample.identifier);
				if (!known)
					list.add(new GestureInfo(sample.identifier, sample.label, sample.description));
			}
			return list;
		}

		@Override
		public boolean updateIdentifier(String trainingSet, String oldIdentifier, String newIdentifier) {
			load(trainingSet);
			// Renames every sample that has oldIdentifier, saves only if at least one matched, and
			// returns whether any did.
			boolean changed = false;
			for (Sample sample : mSamples) {
				if (sample.identifier.equals(oldIdentifier)) {
					sample.identifier = newIdentifier;
					changed = true;
				}
			}
			if (changed)
				save();
			return changed;
		}

		@Override
		public boolean deleteByIdentifier(String trainingSet, String identifier) throws RemoteException {
			load(trainingSet);
			boolean deleted = false;
			// Walks backwards so removing by index does not skip the element that shifts into the
			// freed slot.
			for (int i = mSamples.size() - 1; i >= 0; i--) {
				if (mSamples.get(i).identifier.equals(identifier)) {
					mSamples.remove(i);
					deleted = true;
				}
			}
			if (deleted) {
				save();
				// Listeners receive the identifier whose samples were deleted.
				for (IGestureRecognitionListener listener : new ArrayList<IGestureRecognitionListener>(mListeners))
					listener.onTrainingSetDeleted(identifier);
			}
			return deleted;
		}
	};
}
