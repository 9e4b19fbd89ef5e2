/*
 * Client side of a Binder interface. A subclass gets a request from obtainRequestParcel, writes
 * its arguments, and passes it to transact, which sends it through the wrapped IBinder and returns
 * the reply for reading.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BaseProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected BaseProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    protected final Parcel obtainRequestParcel() {
        Parcel parcel = Parcel.obtain();
        // The interface token lets the receiving stub verify the request before it reads any
        // arguments.
        parcel.writeInterfaceToken(this.descriptor);
        return parcel;
    }

    @Override
    public final IBinder asBinder()
    {
        return this.remote;
    }

    // Sends the request and returns the reply; the request parcel is always recycled.
    protected final Parcel transact(int code, Parcel request) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, request, reply, 0);
            // Rethrows any exception the remote side wrote into the reply; on success the caller
            // owns the reply and must recycle it.
            reply.readException();
            return reply;
        } catch (RuntimeException | RemoteException e) {
            // No caller will receive the reply on failure, so it is recycled here.
            reply.recycle();
            throw e;
        } finally {
            request.recycle();
        }
    }
}
