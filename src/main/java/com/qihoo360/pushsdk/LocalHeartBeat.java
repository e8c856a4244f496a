/*
 * Binder interface with four calls: deliver and send each carry a nullable MessageData, register
 * hands over a LocalCallback with three strings, and isAlive asks about a package and returns a
 * boolean. The calls use codes 1 to 4 in declaration order; the stub's onTransact decodes each by
 * code and the proxy encodes it, so changing a code, an order or a field layout on one side breaks
 * the other. asInterface gives the caller the stub itself when it is local and a proxy otherwise.
 */
package com.qihoo360.pushsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.qihoo360.pushsdk.network.message.MessageData;

public interface LocalHeartBeat extends IInterface {
    void deliver(MessageData data) throws RemoteException;

    void send(final MessageData data) throws RemoteException;

    void register(LocalCallback callback, String registerId, String appId,
                  String entry) throws RemoteException;

    boolean isAlive(String packageName) throws RemoteException;

    abstract class LocalHeartBeatStub extends Binder implements LocalHeartBeat {
        public LocalHeartBeatStub() {
            this.attachInterface(this, "com.qihoo360.pushsdk.ILocalHeartBeat");
        }

        /**
         * Returns null for a null binder. Within the same process queryLocalInterface finds the
         * attached stub and calls go straight to it; otherwise every call is marshalled through
         * LocalHeartBeatProxy.
         */
        public static LocalHeartBeat asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            IInterface iin = binder
                    .queryLocalInterface("com.qihoo360.pushsdk.ILocalHeartBeat");
            if (iin != null && (iin instanceof LocalHeartBeat)) {
                return (LocalHeartBeat) iin;
            }

            return new LocalHeartBeatProxy(binder);
        }

        @Override
        public boolean onTransact(int arg0, Parcel arg1, Parcel arg2, int arg3)
                throws RemoteException {
            switch (arg0) {
                case 1: {
                    arg1.enforceInterface("com.qihoo360.pushsdk.ILocalHeartBeat");
                    MessageData _arg0 = null;
                    // A zero presence flag stands for a null MessageData; codes 1 and 2 share this
                    // layout and differ only in which method they call.
                    if (0 != arg1.readInt()) {
                        _arg0 = MessageData.CREATOR.createFromParcel(arg1);
                    }
                    this.deliver(_arg0);
                    arg2.writeNoException();
                    return true;
                }

                case 2: {
                    arg1.enforceInterface("com.qihoo360.pushsdk.ILocalHeartBeat");
                    MessageData _arg0 = null;
                    if (0 != arg1.readInt()) {
                        _arg0 = MessageData.CREATOR.createFromParcel(arg1);
                    }
                    this.send(_arg0);
                    arg2.writeNoException();
                    return true;
                }

                // The callback is read as a strong binder and wrapped in a LocalCallback proxy
                // unless it belongs to this process; a null binder yields a null callback. The
                // three strings are read in the order the proxy writes them: register id, app id,
                // entry.
                case 3: {
                    arg1.enforceInterface("com.qihoo360.pushsdk.ILocalHeartBeat");
                    LocalCallback _arg0 = null;
                    {
                        IBinder binder = arg1.readStrongBinder();
                        if (binder != null) {
                            IInterface iCallback = binder
                                    .queryLocalInterface("com.qihoo360.pushsdk.ILocalCallback");
                            if (iCallback != null
                                    && (iCallback instanceof LocalCallback)) {
                                _arg0 = (LocalCallback) iCallback;
                            } else {
                                _arg0 = new LocalCallback.LocalCallbackStub.LocalCallbackProxy(binder);
                            }
                        }
                    }
                    String _arg1 = arg1.readString();
                    String _arg2 = arg1.readString();
                    String _arg3 = arg1.readString();
                    this.register(_arg0, _arg1, _arg2, _arg3);
                    arg2.writeNoException();
                    return true;
                }

                // The reply is the no-exception marker followed by 1 or 0, and the proxy reads
                // them in that same order.
                case 4: {
                    arg1.enforceInterface("com.qihoo360.pushsdk.ILocalHeartBeat");
                    String _arg0 = arg1.readString();
                    boolean isAlive = this.isAlive(_arg0);
                    arg2.writeNoException();
                    arg2.writeInt(isAlive ? 1 : 0);

                    return true;
                }

                case 1598968902: {
                    arg2.writeString("com.qihoo360.pushsdk.ILocalHeartBeat");
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling, which returns false for them.
            return super.onTransact(arg0, arg1, arg2, arg3);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Every method writes the interface token first, then its arguments, transacts
         * synchronously with flags 0 and rethrows any exception carried in the reply; both parcels
         * go back to the pool in finally.
         */
        private static final class LocalHeartBeatProxy implements LocalHeartBeat {
            private IBinder mRemote;

            LocalHeartBeatProxy(IBinder b) {
                this.mRemote = b;
            }

            public final void deliver(MessageData args) throws RemoteException {
                final Parcel p0 = Parcel.obtain();
                final Parcel p1 = Parcel.obtain();
                try {
                    p0.writeInterfaceToken("com.qihoo360.pushsdk.ILocalHeartBeat");

                    if (args != null) {
                        p0.writeInt(1);
                        args.writeToParcel(p0, 0);
                    } else {
                        p0.writeInt(0);
                    }

                    mRemote.transact(1, p0, p1, 0);
                    p1.readException();
                } finally {
                    p1.recycle();
                    p0.recycle();
                }
            }

            public final void send(final MessageData message) throws RemoteException {
                final Parcel p0 = Parcel.obtain();
                final Parcel p1 = Parcel.obtain();
                try {
                    p0.writeInterfaceToken("com.qihoo360.pushsdk.ILocalHeartBeat");

                    if (message != null) {
                        p0.writeInt(1);
                        message.writeToParcel(p0, 0);
                    } else {
                        p0.writeInt(0);
                    }

                    mRemote.transact(2, p0, p1, 0);
                    p1.readException();
                } finally {
                    p1.recycle();
                    p0.recycle();
                }
            }

            public final void register(LocalCallback callback, String id,
                                       String appId, String entry) throws RemoteException {
                Parcel p0 = Parcel.obtain();
                Parcel p1 = Parcel.obtain();
                try {
                    p0.writeInterfaceToken("com.qihoo360.pushsdk.ILocalHeartBeat");
                    // A null callback is sent as a null binder, which the stub turns back into a
                    // null callback.
                    p0.writeStrongBinder(callback != null ? callback.asBinder()
                            : null);
                    p0.writeString(id);
                    p0.writeString(appId);
                    p0.writeString(entry);

                    mRemote.transact(3, p0, p1, 0);
                    p1.readException();
                } finally {
                    p1.recycle();
                    p0.recycle();
                }
            }

            public final IBinder asBinder() {
                return mRemote;
            }

            public final boolean isAlive(String id)
                    throws RemoteException {
                Parcel p0 = Parcel.obtain();
                Parcel p1 = Parcel.obtain();
                boolean result = false;

                try {
                    p0.writeInterfaceToken("com.qihoo360.pushsdk.ILocalHeartBeat");
                    p0.writeString(id);

                    mRemote.transact(4, p0, p1, 0);
                    p1.readException();
                    // Any nonzero int reads as true; if the transaction or readException throws,
                    // the exception propagates instead of returning false.
                    result = p1.readInt() != 0;
                } finally {
                    p1.recycle();
                    p0.recycle();
                }
                return result;
            }
        }
    }
}
