/*
 * Defines a one-method Binder interface that hands a RemoteUserData across processes. The serving
 * side extends Stub, which answers incoming transactions. Proxy, returned by asInterface for a
 * binder from another process, packs each call into a Parcel. Both ends must use the same
 * descriptor string and transaction code.
 */
package com.velmebex.express.user;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface UserDataInterface extends IInterface {

    RemoteUserData getRemoteUserData() throws RemoteException;

    public static abstract class Stub extends Binder implements UserDataInterface {

        private static final String DESCRIPTOR = "com.velmebex.express.user.IUserDataInterface";

        static final int TRANSACTION_getRemoteUserData = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. It returns the object itself when the binder lives in
         * this process and implements the interface, and otherwise a Proxy that marshals calls.
         */
        public static UserDataInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof UserDataInterface) {
                return (UserDataInterface) iin;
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
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_getRemoteUserData:
                    // Rejects a call whose interface token does not match DESCRIPTOR before the
                    // local implementation runs.
                    data.enforceInterface(DESCRIPTOR);
                    RemoteUserData _result = this.getRemoteUserData();
                    reply.writeNoException();
                    // The reply carries an int flag before the object: 1 followed by the parcelled
                    // data, or 0 for a null result. Proxy reads these back in the same order.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
            }
            // Codes other than the two handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements UserDataInterface {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public RemoteUserData getRemoteUserData() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                RemoteUserData _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getRemoteUserData, _data, _reply, 0);
                    // Rethrows any exception recorded in the reply header before the presence flag
                    // is read.
                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        _result = RemoteUserData.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    // Both parcels are recycled in finally, after the result has been fully read
                    // out of the reply.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
