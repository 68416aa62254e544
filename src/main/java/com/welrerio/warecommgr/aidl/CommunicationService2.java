/*
 * Receives calls to a remote communication service over Binder and turns each numbered transaction
 * into a call on one of the abstract methods that a subclass of Stub implements. onTransact checks
 * the caller's interface token and reads the arguments from the incoming Parcel in a fixed order.
 * It then calls the method and writes an exception-free marker, followed by any result, to the
 * reply. A client must write the same token, codes and argument order, since nothing else in the
 * Parcel tells the calls apart.
 */
package com.welrerio.warecommgr.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.card.Card;

public interface CommunicationService2 extends IInterface {

	public int sendRequest(String tag, String action, byte[] data) throws RemoteException;

	public boolean requestOperation(String op, String[] params, String param) throws RemoteException;

	public int sendPayload(String key, byte[] data) throws RemoteException;

	public void unregisterCallback(CommunicationServiceCallback cb, String tag) throws RemoteException;

	public void registerFileSyncCallback(FileSyncCallback cb, String tag) throws RemoteException;

	public boolean subscribe(CommunicationServiceCallback cb, String tag, String[] uris) throws RemoteException;

	public boolean subscribeFileSync(FileSyncCallback cb, String tag, String[] uris) throws RemoteException;

	public boolean submitTask(String uri, Card intent) throws RemoteException;

	public boolean cancelTask(String uri) throws RemoteException;

	public boolean isTaskRunning(String uri) throws RemoteException;

	public int getState() throws RemoteException;

	public boolean isReady() throws RemoteException;

	public int getVersion() throws RemoteException;

	/**
	 * Subclasses supply the method bodies, and the Binder machinery delivers each incoming call to
	 * onTransact below.
	 */
	public static abstract class Stub extends Binder implements CommunicationService2 {

		public Stub() {
			// Registers this object under the descriptor string, so a same-process
			// queryLocalInterface with that exact string returns it; clients must write this same
			// string as their token.
			this.attachInterface(this, "com.welrerio.warecommgr.aidl.ICommunicationService");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
				// Answers the framework's descriptor query with the same string used for the token
				// checks.
				case INTERFACE_TRANSACTION: {
					reply.writeString("com.welrerio.warecommgr.aidl.ICommunicationService");
					return true;
				}
				// Codes do not follow the declaration order: 1 is sendPayload and 2 is
				// sendRequest, so a client must map methods by this switch, not by their position
				// in the interface.
				case 1: {
					// enforceInterface throws SecurityException if the token at the head of the
					// Parcel is not this descriptor, so a mismatched client fails before any
					// argument is read.
					data.enforceInterface("com.welrerio.warecommgr.aidl.ICommunicationService");
					String _arg0;
					_arg0 = data.readString();
					byte[] _arg1;
					_arg1 = data.createByteArray();
					int _result = this.sendPayload(_arg0, _arg1);
					// writeNoException must come before the result, because the client reads the
					// exception header first.
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case 2: {
					data.enforceInterface("com.welrerio.warecommgr.aidl.ICommunicationService");
					String _arg0;
					_arg0 = data.readString();
					String _arg1;
					_arg1 = data.readString();
					byte[] _arg2;
					_arg2 = data.createByteArray();
					int _result = this.sendRequest(_arg0, _arg1, _arg2);
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case 3: {
					data.enforceInterface("com.welrerio.warecommgr.aidl.ICommunicationService");
					String _arg0;
					_arg0 = data.readString();
					String[] _arg1;
					_arg1 = data.createStringArray();
					String _arg2;
					_arg2 = data.readString();
					boolean _result = this.requestOperation(_arg0, _arg1, _arg2);
					reply.writeNoException();
					// Booleans travel as ints, true as 1 and false as 0.
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case 4: {
					data.enforceInterface("com.welrerio.warecommgr.aidl.ICommunicationService");
					String _arg0;
					_arg0 = data.readString();
					Card _arg1;
					// A leading int says whether a Card follows: 0 means null, and any other value
					// means the Card's fields come next and are read by its CREATOR.
					if ((0 != data.readInt())) {
						_arg1 = Card.CREATOR.createFromParcel(data);
					} else {
						_arg1 = null;
					}
					boolean _result = this.submitTask(_arg0, _arg1);
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case 5: {
					data.enforceInterface("com.welrerio.warecommgr.aidl.ICommunicationService");
					String _arg0;
					_arg0 = data.readString();
					boolean _result = this.cancelTask(_arg0);
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case 6: {
					data.enforceInterface("com.welrerio.warecommgr.aidl.ICommunicationService");
					String _arg0;
					_arg0 = data.readString();
					boolean _result = this.isTaskRunning(_arg0);
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case 7: {
					data.enforceInterface("com.welrerio.warecommgr.aidl.ICommunicationService");
					boolean _result = this.isReady();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case 8: {
					data.enforceInterface("com.welrerio.warecommgr.aidl.ICommunicationService");
					int _result = this.getState();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case 9: {
					data.enforceInterface("com.welrerio.warecommgr.aidl.ICommunicationService");
					int _result = this.getVersion();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case 10: {
					data.enforceInterface("com.welrerio.warecommgr.aidl.ICommunicationService");
					CommunicationServiceCallback _arg0;
					// The callback arrives as a binder. asInterface returns null for a null
					// binder, the local object when the caller is in this process, and otherwise a
					// Proxy that forwards one-way calls back.
					_arg0 = CommunicationServiceCallback.Stub.asInterface(data.readStrongBinder());
					String _arg1;
					_arg1 = data.readString();
					String[] _arg2;
					_arg2 = data.createStringArray();
					boolean _result = this.subscribe(_arg0, _arg1, _arg2);
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case 11: {
					data.enforceInterface("com.welrerio.warecommgr.aidl.ICommunicationService");
					FileSyncCallback _arg0;
					_arg0 = FileSyncCallback.Stub.asInterface(data.readStrongBinder());
					String _arg1;
					_arg1 = data.readString();
					String[] _arg2;
					_arg2 = data.createStringArray();
					boolean _result = this.subscribeFileSync(_arg0, _arg1, _arg2);
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case 12: {
					data.enforceInterface("com.welrerio.warecommgr.aidl.ICommunicationService");
					CommunicationServiceCallback _arg0;
					_arg0 = CommunicationServiceCallback.Stub.asInterface(data.readStrongBinder());
					String _arg1;
					_arg1 = data.readString();
					// The method returns void, so only the no-exception header goes into the
					// reply.
					this.unregisterCallback(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case 13: {
					data.enforceInterface("com.welrerio.warecommgr.aidl.ICommunicationService");
					FileSyncCallback _arg0;
					_arg0 = FileSyncCallback.Stub.asInterface(data.readStrongBinder());
					String _arg1;
					_arg1 = data.readString();
					// Code 13 registers a file-sync callback under a tag, like code 11 but without
					// the uri list.
					this.registerFileSyncCallback(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
			}
			// Any other code falls through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

	}
}
