/*
 * Robolectric tests for ParcelableResultReceiver. A receiver read back from a Parcel through
 * CREATOR, or reached as a proxy over a Binder, must deliver each result to the original's
 * onResultReceived. Every receiver comes from the receiver() helper, whose override records the
 * code and ssid into the shared results list.
 */
package app.result;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ParcelableResultReceiverTest {
    /**
     * Each result recorded as code:ssid, with null for a missing Bundle.
     */
    final List<String> results = new ArrayList<>();

    ParcelableResultReceiver receiver() {
        // The constructor gets a Parcel holding only a null strong binder, rewound to the start so
        // it can be read.
        Parcel empty = Parcel.obtain();
        empty.writeStrongBinder(null);
        empty.setDataPosition(0);
        return new ParcelableResultReceiver(empty) {
            @Override
            protected void onResultReceived(int code, Bundle data) {
                results.add(code + ":" + (data == null ? null : data.getString("ssid")));
            }
        };
    }

    @Test
    public void aResultSentThroughTheParcelledCopyReachesTheOriginal() {
        ParcelableResultReceiver original = receiver();
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Calls on the copy's callback must come back to the original's override, since only the
        // original records into results.
        ParcelableResultReceiver copy = ParcelableResultReceiver.CREATOR.createFromParcel(parcel);
        Bundle data = new Bundle();
        data.putString("ssid", "Cafe");
        copy.callback.onResult(7, data);
        copy.callback.onResult(8, null);
        assertEquals("[7:Cafe, 8:null]", results.toString());
    }

    @Test
    public void aRemoteCallbackMarshalsTheResultAcrossTheBinder() throws RemoteException {
        ParcelableResultReceiver original = receiver();
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        final Binder local = (Binder) original.callback.asBinder();
        // A plain Binder that forwards its transactions to the original's binder. asInterface
        // finds no local interface on it, so it returns a proxy that marshals the code and Bundle
        // through parcels.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
        ResultCallback proxy = ResultCallback.ResultCallbackStub.asInterface(remote);
        Bundle data = new Bundle();
        data.putString("ssid", "Hotel");
        proxy.onResult(3, data);
        assertEquals("[3:Hotel]", results.toString());
        // A null binder gives no proxy.
        assertNull(ResultCallback.ResultCallbackStub.asInterface(null));
    }
}
