/*
 * Binder interface through which a client asks a service for a new IRemoteTtsDelegate, in the
 * standard AIDL shape. The Proxy sends a transaction holding only the interface token.
 * Stub.onTransact calls the implementer's newRemoteTtsDelegate and writes the result's binder into
 * the reply, and the Proxy converts that binder back into a delegate. A once-only, process-wide
 * default serves the call when the receiver does not handle the code.
 */
package com.huawei.hms.mlkit.tts.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteTtsCreator extends IInterface {

    String DESCRIPTOR = "com.huawei.hms.mlkit.tts.common.IRemoteTtsCreator";

    IRemoteTtsDelegate newRemoteTtsDelegate() throws RemoteException;

    abstract class Stub extends Binder implements IRemoteTtsCreator {

        /**
         * The single call code; it must match between Proxy and onTransact.
         */
        static final int TRANSACTION_newRemoteTtsDelegate = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteTtsCreator asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In-process case: the Stub itself is returned, so newRemoteTtsDelegate hands back the
            // delegate object directly instead of a binder.
            if (iin != null && iin instanceof IRemoteTtsCreator) {
                return (IRemoteTtsCreator) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, final Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_newRemoteTtsDelegate:
                    data.enforceInterface(DESCRIPTOR);
                    IRemoteTtsDelegate _result = this.newRemoteTtsDelegate();
                    // The no-exception header has to come before the binder, because the Proxy
                    // runs readException before readStrongBinder; a null delegate is written as a
                    // null binder.
                    reply.writeNoException();
                    reply.writeStrongBinder((_result != null ? _result.asBinder() : null));
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static boolean setDefaultImpl(IRemoteTtsCreator impl) {
            // Same once-only rule as the callback interface: a repeat call throws, and a first
            // call with null returns false.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IRemoteTtsCreator getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IRemoteTtsCreator {
            private IBinder mRemote;

            public static IRemoteTtsCreator sDefaultImpl;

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
            public IRemoteTtsDelegate newRemoteTtsDelegate() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A false result means the code was not handled, so the default, if one is
                    // registered, produces the delegate instead.
                    boolean status = mRemote.transact(Stub.TRANSACTION_newRemoteTtsDelegate, data, reply, 0);
                    if (!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().newRemoteTtsDelegate();
                    }
                    reply.readException();
                    // The binder written by the service is turned back into a delegate by the
                    // delegate interface's own asInterface.
                    return IRemoteTtsDelegate.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Fallback that returns no delegate and has no binder.
     */
    class Default implements IRemoteTtsCreator{
        @Override
        public IRemoteTtsDelegate newRemoteTtsDelegate() throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
