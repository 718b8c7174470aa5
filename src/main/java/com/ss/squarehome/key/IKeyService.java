/*
 * Binder interface with two int-returning calls: one gives a general status and one gives the
 * status for a package name. Stub is the receiving side. Its onTransact checks the interface
 * token, dispatches by transaction code, and writes a no-exception marker followed by the int.
 * asInterface returns the local object when the binder lives in the same process, and otherwise
 * wraps it in a Proxy that marshals each call. Proxy answers from a registered default
 * implementation when transact returns false, and Default returns C.UNSPECIFIED for both calls.
 */
package com.ss.squarehome.key;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IKeyService extends IInterface {
    abstract class Stub extends Binder implements IKeyService {
        /**
         * Returns null until setDefaultImpl has stored an implementation.
         */
        public static IKeyService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
        private static class Proxy implements IKeyService {
            /**
             * One static value shared by every proxy, and it can be set only once.
             */
            public static IKeyService sDefaultImpl;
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
            public int getStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must equal DESCRIPTOR, because the server's enforceInterface
                    // rejects anything else.
                    _data.writeInterfaceToken("com.ss.squarehome.key.IKeyService");
                    // A false result means the remote did not handle the code. The default
                    // implementation then answers if one is set; otherwise the reply is read as
                    // usual.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getStatus, _data, _reply, 0);
                    if (!_status && IKeyService.Stub.getDefaultImpl() != null) {
                        return IKeyService.Stub.getDefaultImpl().getStatus();
                    }
                    // readException rethrows an exception the server wrote into the reply, before
                    // the result int is read.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getStatusFor(String pkgName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.ss.squarehome.key.IKeyService");
                    // The argument follows the token, matching the order in which onTransact reads
                    // them.
                    _data.writeString(pkgName);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getStatusFor, _data, _reply, 0);
                    if (!_status && IKeyService.Stub.getDefaultImpl() != null) {
                        return IKeyService.Stub.getDefaultImpl().getStatusFor(pkgName);
                    }
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        private static final String DESCRIPTOR = "com.ss.squarehome.key.IKeyService";
        /**
         * Client and server must agree on these codes, so the order getStatus, getStatusFor maps
         * to FIRST_CALL_TRANSACTION and +1.
         */
        static final int TRANSACTION_getStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_getStatusFor = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * A null binder gives null. A same-process binder returns the Stub itself through
         * queryLocalInterface. Any other binder is wrapped in a new Proxy.
         */
        public static IKeyService asInterface(IBinder obj)
        {
            if (obj==null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin !=null && iin instanceof IKeyService) {
                return (IKeyService) iin;
            }
            return new Proxy(obj);
        }

        /**
         * Any second call throws, even one passing null. A null argument while nothing is set
         * returns false and stores nothing.
         */
        public static boolean setDefaultImpl(IKeyService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            int result;
            switch(code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getStatus: {
                    // Throws if the caller's token differs from DESCRIPTOR, so mismatched clients
                    // never reach getStatus.
                    data.enforceInterface(descriptor);
                    result = this.getStatus();
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                case TRANSACTION_getStatusFor: {
                    data.enforceInterface(descriptor);
                    String pkgName = data.readString();
                    result = this.getStatusFor(pkgName);
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
            return true;
        }
    }
    int getStatus() throws RemoteException;
    int getStatusFor(String pkgName) throws RemoteException;
    /**
     * Returns C.UNSPECIFIED (0) for both calls and has no binder.
     */
    class Default implements IKeyService {

        @Override
        public int getStatus() {
            return C.UNSPECIFIED;
        }

        @Override
        public int getStatusFor(String pkgName) {
            return C.UNSPECIFIED;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
