/*
 * Defines a two-method Binder interface and handles its marshalling in both directions. A caller
 * obtains an ICueCardService from asInterface. Proxy methods write the interface token and their
 * arguments into a Parcel and transact; on the receiving side, Stub.onTransact checks the token,
 * reads the arguments in the same order, calls the abstract method and writes the reply. A Card
 * travels as a 0/1 presence flag followed by its own parcel data, so a null card arrives as null.
 */
package cuecard.lib.shared.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.card.Card;

/**
 * Binder interface of the watch's cue-card display service (bound by CueCardManager). Stub unpacks
 * incoming transactions for a local implementation; Proxy writes them for a remote one.
 * Codes: 1 showCueCard, 2 showText.
 */
public interface ICueCardService extends IInterface {

	public boolean showCueCard(Card card) throws RemoteException;

	public void showText(String text) throws RemoteException;

	public static abstract class Stub extends Binder implements ICueCardService {

		/**
		 * Both sides must use the same descriptor: enforceInterface throws SecurityException when
		 * the incoming token differs.
		 */
		private static final String DESCRIPTOR = "cuecard.lib.shared.service.aidl.ICueCardService";

		public Stub() {
			// Registering this object under the descriptor is what lets queryLocalInterface return
			// it within the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the local implementation when the binder lives in this process, otherwise a
		 * Proxy around it. A null binder gives null.
		 */
		public static ICueCardService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// The instanceof check rejects a different interface registered under the same
			// descriptor.
			if (iin != null && iin instanceof ICueCardService) {
				return (ICueCardService) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				// The framework uses this code to ask for the interface descriptor, and it is
				// answered without a token check.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case 1: {
					data.enforceInterface(DESCRIPTOR);
					Card _arg0;
					// A flag of 1 means a Card follows in the parcel; 0 means the argument was
					// null.
					if (0 != data.readInt()) {
						_arg0 = Card.CREATOR.createFromParcel(data);
					} else {
						_arg0 = null;
					}
					boolean _result = this.showCueCard(_arg0);
					// The no-exception marker comes before the result because Proxy calls
					// readException before it reads the int.
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case 2: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					this.showText(_arg0);
					reply.writeNoException();
					return true;
				}
			}
			// Codes other than 1 and 2 fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ICueCardService {

			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public boolean showCueCard(Card card) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (card != null) {
						_data.writeInt(1);
						card.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// Flags 0 make this a synchronous call that blocks until the reply is filled.
					mRemote.transact(1, _data, _reply, 0);
					// Rethrows any exception the remote side wrote, before the result is read.
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					// The finally block recycles both parcels even when transact or readException
					// throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void showText(String text) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(text);
					mRemote.transact(2, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
