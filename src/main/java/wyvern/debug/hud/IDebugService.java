/*
 * Binder interface with a single call, log(color, message). Stub is the receiving side: it tags
 * itself with DESCRIPTOR, and onTransact reads the int and the string in the order Proxy wrote
 * them, then calls the implementation's log. asInterface returns the local object when the binder
 * lives in this process. Otherwise it wraps the binder in a Proxy, which packs each call into a
 * parcel, waits for the reply, and rethrows any exception the remote side reported.
 */
package wyvern.debug.hud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDebugService extends IInterface {
	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements IDebugService {
		private static final String DESCRIPTOR = "wyvern.debug.hud.IDebugService";

		/**
		 * Construct the stub and attach it to the interface.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IDebugService interface, generating a proxy if needed.
		 */
		public static IDebugService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			// queryLocalInterface is non-null only for a binder in this process, and then calls
			// skip parceling entirely.
			if (((iin != null) && (iin instanceof IDebugService))) {
				return ((IDebugService) iin);
			}
			return new Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_log: {
				// Checks the interface token that Proxy writes first and throws SecurityException
				// when it differs.
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				String _arg1;
				_arg1 = data.readString();
				this.log(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IDebugService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void log(int color, String message) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(color);
					_data.writeString(message);
					// Flags 0 make this a two-way call, so the caller blocks until the service's
					// log returns.
					mRemote.transact(Stub.TRANSACTION_log, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
		/**
		 * Call codes start at FIRST_CALL_TRANSACTION; values below it are reserved for system
		 * transactions such as INTERFACE_TRANSACTION.
		 */
		static final int TRANSACTION_log = (IBinder.FIRST_CALL_TRANSACTION + 0);
	}

	public void log(int color, String message) throws RemoteException;
}
