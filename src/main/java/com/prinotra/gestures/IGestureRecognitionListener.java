/*
 * Declares the three callbacks the gesture service makes and a Stub base class for implementing
 * them in the same process. Stub registers itself under DESCRIPTOR, and asInterface finds it again
 * through queryLocalInterface.
 */
package com.prinotra.gestures;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.prinotra.gestures.classifier.Distribution;

/** What the gesture service reports; callbacks come on the main thread. */
public interface IGestureRecognitionListener extends IInterface {

	void onGestureLearned(String identifier) throws RemoteException;

	void onGestureRecognized(Distribution distribution) throws RemoteException;

	void onTrainingSetDeleted(String name) throws RemoteException;

	/** An in-process binder: asInterface gives back the listener itself. */
	abstract class Stub extends Binder implements IGestureRecognitionListener {
		private static final String DESCRIPTOR = "com.prinotra.gestures.IGestureRecognitionListener";

		public Stub() {
			// Ties this object to DESCRIPTOR so queryLocalInterface can return it.
			attachInterface(this, DESCRIPTOR);
		}

		public static IGestureRecognitionListener asInterface(IBinder binder) {
			// A binder from another process has no local interface, so null comes back for it.
			return binder == null ? null : (IGestureRecognitionListener) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
