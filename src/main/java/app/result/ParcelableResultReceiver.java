/*
 * Lets a result callback travel inside a Parcel. Writing puts a binder for a local callback stub
 * into the parcel, and reading turns the received binder back into a ResultCallback. Results that
 * reach the local stub go to onResultReceived, either posted through the handler when one is set
 * or called directly otherwise.
 */
package app.result;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableResultReceiver implements Parcelable {

    public static final Parcelable.Creator<ParcelableResultReceiver> CREATOR = new Parcelable.Creator<ParcelableResultReceiver>() {
        @Override
        public ParcelableResultReceiver createFromParcel(Parcel parcel) {
            return new ParcelableResultReceiver(parcel);
        }

        @Override
        public ParcelableResultReceiver[] newArray(int size) {
            return new ParcelableResultReceiver[size];
        }
    };
    ResultCallback callback;
    final Handler handler = null;

    /**
     * The local binder end: incoming onResult calls are forwarded to the outer object's
     * onResultReceived.
     */
    class BinderResultCallback extends ResultCallback.ResultCallbackStub {
        BinderResultCallback() {
        }

        @Override
        public void onResult(int resultCode, Bundle resultData) {
            if (ParcelableResultReceiver.this.handler != null) {
                ParcelableResultReceiver.this.handler.post(ParcelableResultReceiver.this.new ResultDispatch(resultCode, resultData));
            } else {
                ParcelableResultReceiver.this.onResultReceived(resultCode, resultData);
            }
        }
    }

    class ResultDispatch implements Runnable {

        final int resultCode;

        final Bundle resultData;

        ResultDispatch(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            ParcelableResultReceiver.this.onResultReceived(this.resultCode, this.resultData);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * asInterface yields the local stub object when the binder lives in this process and a proxy
     * otherwise; a null binder leaves callback null.
     */
    ParcelableResultReceiver(Parcel parcel) {
        this.callback = ResultCallback.ResultCallbackStub.asInterface(parcel.readStrongBinder());
    }

    /**
     * Subclasses override this to act on a result; the default ignores it.
     */
    protected void onResultReceived(int resultCode, Bundle resultData) {
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Locking makes concurrent writes create at most one stub, so every parcel written from
        // this object carries the same binder.
        synchronized (this) {
            if (this.callback == null) {
                this.callback = new BinderResultCallback();
            }
            parcel.writeStrongBinder(this.callback.asBinder());
        }
    }
}
