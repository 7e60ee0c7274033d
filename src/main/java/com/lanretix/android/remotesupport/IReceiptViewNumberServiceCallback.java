/*
 * Defines a binder callback interface with two notifications that return nothing: onSucceeded,
 * which carries an address, port, relay flag and session id, and onFailed.
 * IReceiptNumberViewService.start passes an instance of it to the other process. Stub.asInterface
 * returns a local object or wraps a remote binder in Proxy. Proxy writes the token and arguments,
 * transacts and then reads a possible exception; Stub.onTransact checks the token, unpacks the
 * arguments in the same order and invokes the implementation. Default ignores both notifications.
 */
package com.lanretix.android.remotesupport;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IReceiptViewNumberServiceCallback extends IInterface {
  String DESCRIPTOR = "com.lanretix.android.remotesupport.IReceiptViewNumberServiceCallback";

  abstract class Stub extends Binder implements IReceiptViewNumberServiceCallback {
    /**
     * onSucceeded is 1 and onFailed is 2; Proxy and onTransact must agree on both values.
     */
    static final int TRANSACTION_onFailed = 2;
    static final int TRANSACTION_onSucceeded = 1;

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IReceiptViewNumberServiceCallback asInterface(IBinder obj) {
      if (obj == null)
        return null;
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof IReceiptViewNumberServiceCallback)
        return (IReceiptViewNumberServiceCallback) iin;
      return new Proxy(obj);
    }

    /**
     * Client side: each notification is a two-way transaction, so the notifying thread waits until
     * the receiver's method has finished.
     */
    private static class Proxy implements IReceiptViewNumberServiceCallback {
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
      public void onFailed() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 makes the call wait for a reply even though onFailed returns nothing. This
          // lets readException rethrow an exception thrown on the receiving side.
          mRemote.transact(TRANSACTION_onFailed, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onSucceeded(String address, int portNumber, boolean usesRelay,
          String sessionId) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // The order (address, portNumber, usesRelay, sessionId) must match the reads in
          // onTransact.
          data.writeString(address);
          data.writeInt(portNumber);
          // The boolean is sent as an int; onTransact maps any nonzero value back to true.
          data.writeInt((usesRelay) ? 1 : 0);
          data.writeString(sessionId);
          mRemote.transact(TRANSACTION_onSucceeded, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // The token is checked only for the user call codes. An unexpected token makes
      // enforceInterface throw before any argument is read.
      if (code >= TRANSACTION_onSucceeded && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_onSucceeded:
          // Reads string, int, int and string in the order Proxy.onSucceeded wrote them; the third
          // value becomes usesRelay.
          onSucceeded(
              data.readString(),
              data.readInt(),
              data.readInt() != 0,
              data.readString());
          // Only an exception-free header is written, which the waiting Proxy consumes with
          // readException.
          reply.writeNoException();
          return true;
        case TRANSACTION_onFailed:
          onFailed();
          reply.writeNoException();
          return true;
      }
      // Other codes fall through to Binder's own handling.
      return super.onTransact(code, data, reply, flags);
    }
  }

  /**
   * Silent implementation: its binder is null and both notifications do nothing.
   */
  class Default implements IReceiptViewNumberServiceCallback {
    @Override
    public IBinder asBinder() {
      return null;
    }

    @Override
    public void onFailed() throws RemoteException {
    }

    @Override
    public void onSucceeded(String address, int portNumber, boolean usesRelay, String sessionId)
        throws RemoteException {
    }
  }

  void onFailed() throws RemoteException;

  void onSucceeded(String address, int portNumber, boolean usesRelay, String sessionId)
      throws RemoteException;
}
