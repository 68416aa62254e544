/*
 * Delivers file transfer events (uploaded, progress, downloaded, error) from the service to a
 * client over Binder, in the same Stub and Proxy shape as the service callback. The sending side
 * obtains a FileSyncCallback through asInterface and calls it. The Proxy writes the token and
 * arguments and sends them one-way, and Stub.onTransact reads them back and calls the client's
 * implementation. The codes are 1 uploaded, 2 progress, 3 error and 4 downloaded, and Proxy and
 * Stub must agree on both the code and the field order.
 */
package com.welrerio.warecommgr.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface FileSyncCallback extends IInterface {

	public void onFileUploaded(String fileName, String toUri) throws RemoteException;

	public void onFileProgress(String fileName, String toUri, int progress) throws RemoteException;

	public void onFileDownloaded(String uri, String toFileName) throws RemoteException;

	public void onFileError(String uri, String toFileName, int error) throws RemoteException;

	public abstract static class Stub extends Binder implements FileSyncCallback {

		public Stub() {
			this.attachInterface(this, "com.welrerio.warecommgr.aidl.IFileSyncCallback");
		}

		/**
		 * A null binder yields null, a Stub in this process is returned as is so calls skip
		 * parceling, and any other binder is wrapped in a Proxy.
		 */
		public static FileSyncCallback asInterface(IBinder service) {
			if (service == null) {
				return null;
			}
			IInterface iInterface = service.queryLocalInterface("com.welrerio.warecommgr.aidl.IFileSyncCallback");
			if (iInterface != null && iInterface instanceof FileSyncCallback) {
				return (FileSyncCallback) iInterface;
			}
			return new Proxy(service);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * Reads each call in the order Proxy writes it. No reply is written, as every call is one-way.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString("com.welrerio.warecommgr.aidl.IFileSyncCallback");
					return true;
				case 1:
					data.enforceInterface("com.welrerio.warecommgr.aidl.IFileSyncCallback");
					// Java evaluates arguments left to right, so these inline reads consume the
					// Parcel in the order the Proxy wrote it; reordering the parameters would swap
					// the values silently.
					this.onFileUploaded(data.readString(), data.readString());
					return true;
				case 2:
					data.enforceInterface("com.welrerio.warecommgr.aidl.IFileSyncCallback");
					this.onFileProgress(data.readString(), data.readString(), data.readInt());
					return true;
				case 3:
					data.enforceInterface("com.welrerio.warecommgr.aidl.IFileSyncCallback");
					// Code 3 is the error event: two strings and then the error int, matching
					// Proxy.onFileError.
					this.onFileError(data.readString(), data.readString(), data.readInt());
					return true;
				case 4:
					data.enforceInterface("com.welrerio.warecommgr.aidl.IFileSyncCallback");
					this.onFileDownloaded(data.readString(), data.readString());
					return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements FileSyncCallback {

			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onFileUploaded(String fileName, String toUri)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.welrerio.warecommgr.aidl.IFileSyncCallback");
					_data.writeString(fileName);
					_data.writeString(toUri);
					// With FLAG_ONEWAY and a null reply, the call returns without waiting, and
					// exceptions thrown in the receiver do not reach this caller.
					mRemote.transact(1, _data,
							null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onFileError(String uri, String fileName, int error)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.welrerio.warecommgr.aidl.IFileSyncCallback");
					_data.writeString(uri);
					_data.writeString(fileName);
					_data.writeInt(error);
					mRemote.transact(3, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onFileProgress(String fileName, String toUri,
					int progress) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.welrerio.warecommgr.aidl.IFileSyncCallback");
					_data.writeString(fileName);
					_data.writeString(toUri);
					_data.writeInt(progress);
					mRemote.transact(2, _data,
							null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			/**
			 * The parameter names here differ from the interface, but values pass by position: the
			 * first string lands in uri and the second in toFileName on the receiving side.
			 */
			@Override
			public void onFileDownloaded(String fileName, String toUri)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.welrerio.warecommgr.aidl.IFileSyncCallback");
					_data.writeString(fileName);
					_data.writeString(toUri);
					mRemote.transact(4, _data,
							null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}
	}
}
