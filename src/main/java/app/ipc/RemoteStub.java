/*
 * Server side of a Binder interface. It registers itself under a descriptor, checks each incoming
 * user call against that descriptor, and hands the call to dispatchTransaction, which subclasses
 * override to decode it.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteStub extends Binder implements IInterface {
    protected RemoteStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder()
    {
        return this;
    }

    /**
     * Returning false tells Binder that the code is unknown; the default handles nothing.
     */
    protected boolean dispatchTransaction(int code, Parcel in, Parcel out, int flags) {
        return false;
    }

    @Override
    public final boolean onTransact(int code, Parcel in, Parcel out, int flags) throws RemoteException {
        // Codes above the last user call code are system transactions handled by Binder.
        if (code > IBinder.LAST_CALL_TRANSACTION)
        {
            // A system code that Binder does not handle still falls through to
            // dispatchTransaction.
            boolean handled = super.onTransact(code, in, out, flags);
            if (handled) {
                return true;
            }
        }
        else
        {
            // Throws SecurityException when the caller's interface token does not match this
            // stub's descriptor.
            in.enforceInterface(getInterfaceDescriptor());
        }
        return dispatchTransaction(code, in, out, flags);
    }
}
