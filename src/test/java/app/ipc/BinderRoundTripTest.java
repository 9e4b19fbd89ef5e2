/*
 * Sends a call through a BaseProxy subclass into a RemoteStub subclass in the same process. The
 * proxy writes its argument into a request parcel and transact sends it under code 1. The stub's
 * dispatchTransaction reads the int, writes a no-exception header and then the doubled value. A
 * proxy built with a descriptor other than the stub's must get a SecurityException.
 */
package app.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinderRoundTripTest {
    private static final String DESCRIPTOR = "app.ipc.Echo";

    /** Doubles the int it gets on code 1. */
    static class EchoStub extends RemoteStub {
        EchoStub() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean dispatchTransaction(int code, Parcel in, Parcel out, int flags) {
            if (code != 1) {
                // Returning false marks the code as unknown, so only code 1 is answered.
                return false;
            }
            int value = in.readInt();
            out.writeNoException();
            out.writeInt(value * 2);
            return true;
        }
    }

    static class EchoProxy extends BaseProxy {
        EchoProxy(android.os.IBinder remote, String descriptor) {
            super(remote, descriptor);
        }

        int twice(int value) throws RemoteException {
            Parcel request = obtainRequestParcel();
            request.writeInt(value);
            Parcel reply = transact(1, request);
            int result = reply.readInt();
            reply.recycle();
            return result;
        }
    }

    @Test
    public void proxyCallReachesTheStubAndAWrongDescriptorIsRefused() throws Exception {
        EchoStub stub = new EchoStub();
        // The stub doubles 21 to 42.
        assertEquals(42, new EchoProxy(stub.asBinder(), DESCRIPTOR).twice(21));
        try {
            // This uses the same stub, passed as the binder itself, but the proxy's descriptor
            // differs from the one the stub was built with.
            new EchoProxy(stub, "other.Descriptor").twice(1);
            fail("a request under another descriptor must be refused");
        } catch (SecurityException expected) {
        }
    }
}
