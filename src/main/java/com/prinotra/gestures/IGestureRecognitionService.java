/*
 * Declares the calls a client makes on the gesture recognition service: picking a directory and
 * training set, switching between learning labelled samples and classifying, naming and describing
 * the current gesture, registering listeners, and listing, renaming or deleting learned gestures.
 * The nested Stub attaches itself under DESCRIPTOR when built. asInterface hands back only an
 * object attached that way, and gives null for a binder without one.
 */
package com.prinotra.gestures;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/** The gesture recognition service as its clients bind it. */
public interface IGestureRecognitionService extends IInterface {

	void setActiveDir(String dir) throws RemoteException;

	void startClassificationMode(String trainingSet) throws RemoteException;

	void startLearnMode(String trainingSet, String label) throws RemoteException;

	void stopLearnMode() throws RemoteException;

	/** Drops the sample learned last. */
	void cancelGesture(String trainingSet) throws RemoteException;

	void setIdentifier(String identifier) throws RemoteException;

	void setDescription(String description) throws RemoteException;

	void registerListener(IGestureRecognitionListener listener) throws RemoteException;

	void unregisterListener(IGestureRecognitionListener listener) throws RemoteException;

	List<GestureInfo> getGestureInfoList(String trainingSet) throws RemoteException;

	boolean updateIdentifier(String trainingSet, String oldIdentifier, String newIdentifier) throws RemoteException;

	boolean deleteByIdentifier(String trainingSet, String identifier) throws RemoteException;

	/** An in-process binder: asInterface gives back the service's implementation. */
	abstract class Stub extends Binder implements IGestureRecognitionService {
		/**
		 * Must be the same string in attachInterface and queryLocalInterface, or asInterface finds
		 * nothing.
		 */
		private static final String DESCRIPTOR = "com.prinotra.gestures.IGestureRecognitionService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IGestureRecognitionService asInterface(IBinder binder) {
			// A null binder gives null.
			return binder == null ? null : (IGestureRecognitionService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
