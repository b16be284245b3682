/*
 * Binder interface that carries a TtsParcel across processes to callbackFromAPK, in the standard
 * AIDL shape. Stub is the receiving side: onTransact unpacks the parcel and calls the implementer.
 * asInterface gives callers either the local object, when the binder lives in their own process,
 * or a Proxy that turns the call into a transaction. A process-wide default can be registered
 * once; the Proxy uses it when the receiver does not handle the transaction code.
 */
package com.huawei.hms.mlkit.tts.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteTtsCallback extends IInterface {

    String DESCRIPTOR = "com.huawei.hms.mlkit.tts.common.IRemoteTtsCallback";

    void callbackFromAPK(TtsParcel parcel) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteTtsCallback {

        /**
         * The only call code; Proxy and onTransact must use the same value.
         */
        static final int TRANSACTION_callbackFromAPK = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // attachInterface lets queryLocalInterface find this object, which is what allows
            // asInterface to skip the proxy within one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteTtsCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Same-process binder: the object itself is returned, so calls are direct and nothing
            // is parceled.
            if (iin != null && iin instanceof IRemoteTtsCallback) {
                return (IRemoteTtsCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, final Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // This is the descriptor query, which lets a client confirm which interface the
                // binder serves.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_callbackFromAPK:
                    // Throws SecurityException if the interface token written by the Proxy does
                    // not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    TtsParcel p = null;
                    // A leading int says whether a parcel follows. It pairs with the Proxy's
                    // writeInt(1) or writeInt(0), so a null argument arrives as null; for example,
                    // a leading 0 means nothing is read and callbackFromAPK(null) runs.
                    if (0 != data.readInt()) {
                        p = TtsParcel.CREATOR.createFromParcel(data);
                    }
                    callbackFromAPK(p);
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static boolean setDefaultImpl(IRemoteTtsCallback impl) {
            // Only one default is allowed per process. A second call throws even when passed null,
            // while a first call with null only returns false.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IRemoteTtsCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IRemoteTtsCallback {

            private IBinder mRemote;

            public static IRemoteTtsCallback sDefaultImpl;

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
            public void callbackFromAPK(TtsParcel parcel) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (parcel != null) {
                        data.writeInt(1);
                        parcel.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // transact returns false when the receiver does not handle the code. In that
                    // case the registered default, if any, takes the call, and the reply is never
                    // read.
                    boolean status = mRemote.transact(Stub.TRANSACTION_callbackFromAPK, data, reply, 0);
                    if (!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().callbackFromAPK(parcel);
                        return;
                    }
                    // readException consumes the no-exception header, or rethrows here an
                    // exception the receiver wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels come from a shared pool and are returned to it on every path,
                    // including exceptions.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation with no binder behind it; because asBinder returns null, it cannot be
     * sent to another process.
     */
    class Default implements IRemoteTtsCallback {
        @Override
        public void callbackFromAPK(TtsParcel parcel) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

}
