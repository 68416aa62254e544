/*
 * Carries status, message, data and error notifications from the communication service back to a
 * client across Binder. A client subclasses Stub to receive them, and the sending side gets a
 * CommunicationServiceCallback through asInterface, which yields a Proxy when the binder lives in
 * another process. Proxy writes the interface token and arguments into a Parcel and sends them
 * one-way under a transaction code. Stub.onTransact reads them back in the same order for that
 * code and calls the matching method. Both sides must keep codes 1 onStatusChanged, 2 onData, 3
 * onMessage and 4 onError, and the field order, in step.
 */
package com.welrerio.warecommgr.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CommunicationServiceCallback extends IInterface{

	public void onStatusChanged (int status, int subStatus, int errorCode) throws RemoteException;

	public void onMessage(int fromId, int cmd, String message, String tag) throws RemoteException;

	public void onData(String tag, byte[] data) throws RemoteException;

	public void onError(String errorMessage) throws RemoteException;

	public static abstract class Stub extends Binder implements CommunicationServiceCallback{

		public Stub(){
			this.attachInterface(this, "com.welrerio.warecommgr.aidl.ICommunicationServiceCallback");
		}

		/**
		 * Returns null for a null binder, the object itself if the binder belongs to a local Stub
		 * with this descriptor, and otherwise a Proxy wrapping the remote binder.
		 */
		public static CommunicationServiceCallback asInterface(android.os.IBinder obj){
			if (obj == null) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface("com.welrerio.warecommgr.aidl.ICommunicationServiceCallback");
			if (((iin != null) && (iin instanceof CommunicationServiceCallback))) {
				return ((CommunicationServiceCallback) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code)
			{
				case INTERFACE_TRANSACTION:
				{
					reply.writeString("com.welrerio.warecommgr.aidl.ICommunicationServiceCallback");
					return true;
				}
				// No reply is written for any code here, because Proxy sends each call with flag
				// 1, one-way, and passes no reply Parcel.
				case 1: {
					data.enforceInterface("com.welrerio.warecommgr.aidl.ICommunicationServiceCallback");
					int _arg0;
					_arg0 = data.readInt();
					int _arg1;
					_arg1 = data.readInt();
					int _arg2;
					_arg2 = data.readInt();
					this.onStatusChanged(_arg0, _arg1, _arg2);
					return true;
				}
				case 2: {
					data.enforceInterface("com.welrerio.warecommgr.aidl.ICommunicationServiceCallback");
					String _arg0;
					_arg0 = data.readString();
					byte[] _arg1;
					_arg1 = data.createByteArray();
					this.onData(_arg0, _arg1);
					return true;
				}
				// Case order in the switch does not matter: code 4 is onError, and code 3 below is
				// onMessage.
				case 4: {
					data.enforceInterface("com.welrerio.warecommgr.aidl.ICommunicationServiceCallback");
					String _arg0;
					_arg0 = data.readString();
					this.onError(_arg0);
					return true;
				}
				case 3: {
					data.enforceInterface("com.welrerio.warecommgr.aidl.ICommunicationServiceCallback");
					int _arg0;
					_arg0 = data.readInt();
					int _arg1;
					_arg1 = data.readInt();
					String _arg2;
					_arg2 = data.readString();
					String _arg3;
					_arg3 = data.readString();
					this.onMessage(_arg0, _arg1, _arg2, _arg3);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements CommunicationServiceCallback{
			/**
			 * Remote binder that every call is sent through; asBinder returns it rather than this
			 * Proxy.
			 */
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onData(java.lang.String tag, byte[] data)
					throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.welrerio.warecommgr.aidl.ICommunicationServiceCallback");
					_data.writeString(tag);
					_data.writeByteArray(data);
					// Flag 1 is FLAG_ONEWAY, so transact returns without waiting for the receiver,
					// the caller gets no result and the reply Parcel is null.
					mRemote.transact(2, _data, null, 1);
				}
				finally {
					// Recycling in finally returns the Parcel to the pool even when transact
					// throws RemoteException.
					_data.recycle();
				}
			}

			@Override
			public void onError(String errorMessage)
					throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.welrerio.warecommgr.aidl.ICommunicationServiceCallback");
					_data.writeString(errorMessage);
					mRemote.transact(4, _data, null, 1);
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void onStatusChanged(int status, int subStatus, int errorCode)
					throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.welrerio.warecommgr.aidl.ICommunicationServiceCallback");
					_data.writeInt(status);
					_data.writeInt(subStatus);
					_data.writeInt(errorCode);
					mRemote.transact(1, _data, null, 1);
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void onMessage(int fromId, int cmd, String message,
					String tag) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.welrerio.warecommgr.aidl.ICommunicationServiceCallback");
					// The write order fromId, cmd, message, tag must match the reads in case 3 of
					// onTransact.
					_data.writeInt(fromId);
					_data.writeInt(cmd);
					_data.writeString(message);
					_data.writeString(tag);
					mRemote.transact(3, _data, null, 1);
				}
				finally {
					_data.recycle();
				}
			}

		}
	}
}
