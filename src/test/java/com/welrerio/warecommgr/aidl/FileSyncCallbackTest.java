/*
 * A local stub of the file-sync callback records each call it receives as one line of text. A
 * plain Binder that forwards every transaction to that stub shows the stub as another process
 * would see it, so the test talks to it only through a marshalling proxy. All four callbacks are
 * sent through the proxy, and the recorded lines must match the calls in order, with every
 * argument intact after the trip through a parcel.
 */
package com.welrerio.warecommgr.aidl;

import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileSyncCallbackTest {

    @Test
    public void aClientInAnotherProcessGetsEachFileNotification() throws Exception {
        List<String> seen = new ArrayList<>();
        FileSyncCallback.Stub client = new FileSyncCallback.Stub() {
            @Override
            public void onFileUploaded(String fileName, String toUri) {
                seen.add("uploaded " + fileName + " " + toUri);
            }

            @Override
            public void onFileProgress(String fileName, String toUri, int progress) {
                seen.add("progress " + fileName + " " + toUri + " " + progress);
            }

            @Override
            public void onFileDownloaded(String uri, String toFileName) {
                seen.add("downloaded " + uri + " " + toFileName);
            }

            @Override
            public void onFileError(String uri, String toFileName, int error) {
                seen.add("error " + uri + " " + toFileName + " " + error);
            }
        };
        // The client's binder as the service's process sees it: transactions reach it, its object does not.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return client.transact(code, data, reply, flags);
            }
        };
        // The forwarding binder has no local interface attached, so asInterface cannot hand back
        // the stub itself and returns the proxy that writes each call into a parcel.
        FileSyncCallback service = FileSyncCallback.Stub.asInterface(remote);
        service.onFileProgress("a.amr", "/msg/1", 40);
        service.onFileUploaded("a.amr", "/msg/1");
        service.onFileDownloaded("/msg/2", "b.amr");
        service.onFileError("/msg/3", "c.amr", 6);

        // No waiting is needed here: a transaction on a binder in the same process runs on the
        // calling thread, so every call has been recorded before this check.
        assertEquals(Arrays.asList("progress a.amr /msg/1 40", "uploaded a.amr /msg/1",
                "downloaded /msg/2 b.amr", "error /msg/3 c.amr 6"), seen);
    }
}
