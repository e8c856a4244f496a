/*
 * Carries a single onMessage(MessageData) call across a Binder connection. The stub, subclassed on
 * the receiving side, unpacks transaction 1 and calls onMessage; the proxy packs the same layout
 * and waits for the reply. Both sides must agree on the descriptor string and on the layout:
 * interface token, an int presence flag, then the MessageData fields.
 */
package com.qihoo360.pushsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.qihoo360.pushsdk.network.message.MessageData;

public interface LocalCallback extends IInterface {
    void onMessage(MessageData data) throws RemoteException;

    /**
     * Subclasses implement onMessage; attaching itself under the descriptor lets
     * queryLocalInterface return this object within the same process, so no parceling happens
     * there.
     */
    abstract class LocalCallbackStub extends Binder implements LocalCallback {
        public LocalCallbackStub() {
            this.attachInterface(this, "com.qihoo360.pushsdk.ILocalCallback");
        }

        public boolean onTransact(int code, Parcel data, Parcel reply,
                                  int flags) throws RemoteException {
            switch (code) {
                case 1: {
                    data.enforceInterface("com.qihoo360.pushsdk.ILocalCallback");
                    MessageData data2 = null;
                    // A zero flag means the caller passed null, so onMessage receives null.
                    if (0 != data.readInt()) {
                        data2 = MessageData.CREATOR
                                .createFromParcel(data);
                    }
                    this.onMessage(data2);
                    reply.writeNoException();
                    return true;
                }
                // Answers a descriptor query by writing the descriptor string into the reply.
                case 1598968902: {
                    reply.writeString("com.qihoo360.pushsdk.ILocalCallback");
                    return true;
                }
                default:
                    break;
            }
            // Any other code falls through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Built by the heart-beat stub when a registered callback binder belongs to another
         * process.
         */
        static final class LocalCallbackProxy implements LocalCallback {
            private IBinder mRemote;

            LocalCallbackProxy(IBinder b) {
                this.mRemote = b;
            }

            public final void onMessage(MessageData args)
                    throws RemoteException {
                Parcel p0 = Parcel.obtain();
                Parcel p1 = Parcel.obtain();
                try {
                    p0.writeInterfaceToken("com.qihoo360.pushsdk.ILocalCallback");

                    if (args != null) {
                        p0.writeInt(1);
                        args.writeToParcel(p0, 0);
                    } else {
                        p0.writeInt(0);
                    }

                    mRemote.transact(1, p0, p1, 0);
                    // Rethrows any exception the remote onMessage reported; the finally block
                    // returns both parcels to the pool even then.
                    p1.readException();
                } finally {
                    p1.recycle();
                    p0.recycle();
                }
            }

            public final IBinder asBinder() {
                return mRemote;
            }
        }
    }
}
