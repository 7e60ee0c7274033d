/*
 * Defines the session events the remote-support service reports back to a client, carried by
 * Binder in the opposite direction to IOruService. The client subclasses Stub and passes it to
 * registerCallback. The service receives its binder and wraps it with Stub.asInterface; each Proxy
 * method then writes the token and at most one int argument, sends the transaction and waits for
 * readException. Stub.onTransact checks the token, reads the argument in the same form and calls
 * the client's handler. No event returns a value.
 */
package com.lanretix.android.remotesupport;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback registered with IOruService.registerCallback; OruService reports session events through
 * it.
 */
public interface IOruServiceCallback extends IInterface {
  /**
   * Must be identical on both sides; it is the token every event carries and the answer to
   * INTERFACE_TRANSACTION.
   */
  String DESCRIPTOR = "com.lanretix.android.remotesupport.IOruServiceCallback";

  /**
   * Subclassed by the client; the instance handed to registerCallback is the binder the service
   * calls into, and its handlers run in the client's process.
   */
  abstract class Stub extends Binder implements IOruServiceCallback {
    /**
     * These codes are part of the cross-process contract and must match on both sides.
     */
    static final int TRANSACTION_onConnected = 1;
    /**
     * Declared in name order, not number order: the codes in use run from 1 to 11 with none
     * missing, so a new event takes 12. onConnected's code 1 is also the lower bound of the token
     * check in onTransact.
     */
    static final int TRANSACTION_onFileTransferPermitted = 9;
    static final int TRANSACTION_onFileTransferStatusChanged = 8;
    static final int TRANSACTION_onInterruptRequested = 10;
    static final int TRANSACTION_onMediaProjectionStopped = 11;
    static final int TRANSACTION_onRebootPermitted = 7;
    static final int TRANSACTION_onRebootRequested = 6;
    static final int TRANSACTION_onRemoteControlPermitted = 5;
    static final int TRANSACTION_onRemoteControlRequested = 4;
    static final int TRANSACTION_onStopRequested = 2;
    static final int TRANSACTION_onStopped = 3;

    public Stub() {
      // Makes queryLocalInterface return this object, so a callback registered from the service's
      // own process is called directly rather than through a Proxy.
      attachInterface(this, DESCRIPTOR);
    }

    public static IOruServiceCallback asInterface(IBinder obj) {
      if (obj == null)
        return null;
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // A local object of another type registered under this descriptor falls through to a Proxy
      // instead of a failed cast.
      if (iin != null && iin instanceof IOruServiceCallback)
        return (IOruServiceCallback) iin;
      return new Proxy(obj);
    }

    private static class Proxy implements IOruServiceCallback {
      /**
       * The client's callback binder. Calls through it block the calling service thread until the
       * client's handler returns, since every transact passes flags 0.
       */
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        // Returns the client's binder, which is what stays the same across the Proxy wrappers made
        // for one callback.
        return mRemote;
      }

      public String getInterfaceDescriptor() {
        // Answered locally, without a transaction.
        return DESCRIPTOR;
      }

      @Override
      public void onConnected() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_onConnected, data, reply, 0);
          // readException rethrows an exception written on the client side; that is why a void
          // event still waits for the reply.
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onFileTransferPermitted(boolean permitted) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Booleans travel as int 1 or 0, and the Stub treats any nonzero value as true.
          data.writeInt((permitted) ? 1 : 0);
          mRemote.transact(TRANSACTION_onFileTransferPermitted, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onFileTransferStatusChanged(int status) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // The status int is passed as it is, and onTransact hands it unchanged to
          // onFileTransferStatusChanged.
          data.writeInt(status);
          mRemote.transact(TRANSACTION_onFileTransferStatusChanged, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onInterruptRequested() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_onInterruptRequested, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onMediaProjectionStopped() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_onMediaProjectionStopped, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onRebootPermitted(boolean permitted) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Example: onRebootPermitted(false) sends 0, which the Stub reads back as false.
          data.writeInt((permitted) ? 1 : 0);
          mRemote.transact(TRANSACTION_onRebootPermitted, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onRebootRequested() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_onRebootRequested, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onRemoteControlPermitted(int status) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // The status int travels raw, unlike the boolean events.
          data.writeInt(status);
          mRemote.transact(TRANSACTION_onRemoteControlPermitted, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onRemoteControlRequested(boolean confirmNextTime) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // confirmNextTime is sent as 1 or 0.
          data.writeInt((confirmNextTime) ? 1 : 0);
          mRemote.transact(TRANSACTION_onRemoteControlRequested, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onStopRequested() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_onStopRequested, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onStopped() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_onStopped, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }

    @Override
    public IBinder asBinder() {
      // The Stub itself is the binder that writeStrongInterface sends when the callback is
      // registered.
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Only call codes from 1 to 0xffffff carry the token. The descriptor query is answered
      // without one.
      if (code >= TRANSACTION_onConnected && code <= LAST_CALL_TRANSACTION) {
        // enforceInterface rejects a call whose token is not DESCRIPTOR, so a transaction meant
        // for another interface never reaches a handler.
        data.enforceInterface(DESCRIPTOR);
      }
      switch (code) {
        case INTERFACE_TRANSACTION:
          // Binder's descriptor query is answered with DESCRIPTOR alone, with no exception header.
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_onConnected:
          // Each case runs the handler first and writes the no-exception header only after it
          // returns, so a handler that throws skips writeNoException.
          onConnected();
          reply.writeNoException();
          return true;
        case TRANSACTION_onStopRequested:
          onStopRequested();
          reply.writeNoException();
          return true;
        case TRANSACTION_onStopped:
          onStopped();
          reply.writeNoException();
          return true;
        case TRANSACTION_onRemoteControlRequested:
          // Any nonzero int becomes true; the Proxy sends only 1 or 0.
          onRemoteControlRequested(data.readInt() != 0);
          reply.writeNoException();
          return true;
        case TRANSACTION_onRemoteControlPermitted:
          // The status reaches the handler unchanged.
          onRemoteControlPermitted(data.readInt());
          reply.writeNoException();
          return true;
        case TRANSACTION_onRebootRequested:
          onRebootRequested();
          reply.writeNoException();
          return true;
        case TRANSACTION_onRebootPermitted:
          onRebootPermitted(data.readInt() != 0);
          reply.writeNoException();
          return true;
        case TRANSACTION_onFileTransferStatusChanged:
          onFileTransferStatusChanged(data.readInt());
          reply.writeNoException();
          return true;
        case TRANSACTION_onFileTransferPermitted:
          onFileTransferPermitted(data.readInt() != 0);
          reply.writeNoException();
          return true;
        case TRANSACTION_onInterruptRequested:
          onInterruptRequested();
          reply.writeNoException();
          return true;
        case TRANSACTION_onMediaProjectionStopped:
          onMediaProjectionStopped();
          reply.writeNoException();
          return true;
      }
      // Codes not handled above, such as any code above 11, go to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
  }

  /**
   * Every callback does nothing and asBinder gives null.
   */
  class Default implements IOruServiceCallback {
    @Override
    public IBinder asBinder() {
      // With no binder, registering a Default with the service sends a null binder, which
      // asInterface on the service side turns into a null callback.
      return null;
    }

    @Override
    public void onConnected() throws RemoteException {
    }

    @Override
    public void onFileTransferPermitted(boolean permitted) throws RemoteException {
    }

    @Override
    public void onFileTransferStatusChanged(int status) throws RemoteException {
    }

    @Override
    public void onInterruptRequested() throws RemoteException {
    }

    @Override
    public void onMediaProjectionStopped() throws RemoteException {
    }

    @Override
    public void onRebootPermitted(boolean permitted) throws RemoteException {
    }

    @Override
    public void onRebootRequested() throws RemoteException {
    }

    @Override
    public void onRemoteControlPermitted(int status) throws RemoteException {
    }

    @Override
    public void onRemoteControlRequested(boolean confirmNextTime) throws RemoteException {
    }

    @Override
    public void onStopRequested() throws RemoteException {
    }

    @Override
    public void onStopped() throws RemoteException {
    }
  }

  /**
   * The order of these declarations is not the code order; the codes are fixed only in Stub.
   */
  void onConnected() throws RemoteException;

  void onFileTransferPermitted(boolean permitted) throws RemoteException;

  void onFileTransferStatusChanged(int status) throws RemoteException;

  void onInterruptRequested() throws RemoteException;

  void onMediaProjectionStopped() throws RemoteException;

  void onRebootPermitted(boolean permitted) throws RemoteException;

  void onRebootRequested() throws RemoteException;

  void onRemoteControlPermitted(int status) throws RemoteException;

  void onRemoteControlRequested(boolean confirmNextTime) throws RemoteException;

  void onStopRequested() throws RemoteException;

  void onStopped() throws RemoteException;
}
