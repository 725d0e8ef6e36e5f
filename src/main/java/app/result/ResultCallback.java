/*
 * Defines a binder interface with one call, onResult(int, Bundle), and the two ends that carry it
 * between processes. The proxy turns a call into a one-way transaction, and the stub unpacks that
 * transaction and calls its own onResult. Both ends use the same interface token string and the
 * same field order, so changing one side means changing the other.
 */
package app.result;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ResultCallback extends IInterface {
    abstract class ResultCallbackStub extends Binder implements ResultCallback {

        private static class ResultCallbackProxy implements ResultCallback {
            private IBinder remote;

            ResultCallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onResult(int resultCode, Bundle resultData) {
                // Wire layout is the interface token, the result code, then a 1 followed by the
                // bundle or a lone 0 when there is no bundle.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.v4.os.IResultReceiver");
                    data.writeInt(resultCode);
                    if (resultData != null) {
                        data.writeInt(1);
                        resultData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // one-way call, no reply expected
                    this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    // remote side is gone; the result cannot be delivered
                } finally {
                    data.recycle();
                }
            }
        }

        public ResultCallbackStub() {
            // Registering the token lets queryLocalInterface in the same process return this
            // object, so asInterface can skip the proxy.
            attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        public static ResultCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("android.support.v4.os.IResultReceiver");
            // A binder from another process has no local interface, so it is wrapped in a proxy.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ResultCallback)) {
                return new ResultCallbackProxy(iBinder);
            }
            return (ResultCallback) queryLocalInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // An interface query is answered with the token string; any other unknown code goes to
            // Binder's default handling.
            if (code != FIRST_CALL_TRANSACTION) {
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString("android.support.v4.os.IResultReceiver");
                return true;
            }
            // enforceInterface rejects a parcel whose leading token does not match.
            data.enforceInterface("android.support.v4.os.IResultReceiver");
            // Reads the result code first, then the presence flag, and reads a bundle only when
            // that flag is nonzero, which mirrors the proxy's layout.
            onResult(data.readInt(), 0 != data.readInt() ? Bundle.CREATOR.createFromParcel(data) : null);
            return true;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void onResult(int resultCode, Bundle resultData);
}
