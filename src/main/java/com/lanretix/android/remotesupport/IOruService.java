/*
 * Defines the calls a client makes into the remote-support service and carries them across
 * processes with Binder. A client turns the service's IBinder into an IOruService with
 * Stub.asInterface. Across processes, each Proxy method writes the interface token and its
 * arguments into a Parcel, sends it under one transaction code and blocks for the reply. On the
 * service side, Stub.onTransact checks the token, reads the arguments in the same order, calls the
 * implementation, and writes a no-exception header followed by any result. Booleans travel as int
 * 1 or 0 in both directions.
 */
package com.lanretix.android.remotesupport;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder contract of OruService, which runs the remote-support session. The Stub on the service
 * side and the Proxy on the client side must agree on every transaction code and on the order of
 * the arguments.
 */
public interface IOruService extends IInterface {
  /**
   * Written as the token of every call and returned for INTERFACE_TRANSACTION; the Stub rejects a
   * call whose token differs, so both sides must use this exact string.
   */
  String DESCRIPTOR = "com.lanretix.android.remotesupport.IOruService";

  /**
   * Subclassed by the service; the instance is both the binder handed to clients and the
   * dispatcher that turns incoming transactions into calls on the abstract methods.
   */
  abstract class Stub extends Binder implements IOruService {
    /**
     * These codes travel between processes. Renumbering one breaks any peer built with the old
     * numbers. Call codes start at 1, which is the first user transaction code.
     */
    static final int TRANSACTION_cancelMediaProjectionIntent = 10;
    /**
     * Declared in name order, not number order: the codes in use run from 1 to 10 with none
     * missing, so a new call takes 11 on both sides.
     */
    static final int TRANSACTION_isRemoteControlCanceled = 8;
    static final int TRANSACTION_permitFileTransfer = 7;
    static final int TRANSACTION_permitReboot = 6;
    static final int TRANSACTION_permitRemoteControl = 5;
    static final int TRANSACTION_registerCallback = 3;
    /**
     * Besides naming start, this value is the lower bound of the token check in onTransact, so it
     * must stay 1.
     */
    static final int TRANSACTION_start = 1;
    static final int TRANSACTION_stop = 2;
    static final int TRANSACTION_unregisterCallback = 4;
    static final int TRANSACTION_updateMediaProjectionIntent = 9;

    public Stub() {
      // Registers this object under DESCRIPTOR so that queryLocalInterface returns it, which is
      // what lets asInterface in the same process hand back the Stub itself.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null. A binder from the same process returns the local object, so
     * nothing is parceled; any other binder is wrapped in a Proxy.
     */
    public static IOruService asInterface(IBinder obj) {
      if (obj == null)
        return null;
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // The instanceof check keeps a local object of another type, registered under this
      // descriptor, from being cast; such an object falls through to a Proxy.
      if (iin != null && iin instanceof IOruService)
        return (IOruService) iin;
      return new Proxy(obj);
    }

    private static class Proxy implements IOruService {
      /**
       * The service's binder; every call goes through its transact, which waits for the service to
       * reply because the flags passed are 0.
       */
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        // Returns the remote binder rather than this wrapper, so passing a Proxy on to another
        // call sends the service's own binder.
        return mRemote;
      }

      @Override
      public void cancelMediaProjectionIntent() throws RemoteException {
        // Both parcels come from the Parcel pool and are recycled in finally, so they go back even
        // when transact or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_cancelMediaProjectionIntent, data, reply, 0);
          // readException rethrows an exception the service side wrote into the reply; otherwise
          // it consumes the no-exception header that onTransact writes first.
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Answered locally, without a transaction.
       */
      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public boolean isRemoteControlCanceled() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean result;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_isRemoteControlCanceled, data, reply, 0);
          reply.readException();
          // Any nonzero int reads as true; onTransact only ever writes 1 or 0 here.
          result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      @Override
      public boolean permitFileTransfer(boolean permission) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean result;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Example: permitFileTransfer(true) sends int 1, and onTransact turns any nonzero value
          // back into true.
          data.writeInt((permission) ? 1 : 0);
          mRemote.transact(TRANSACTION_permitFileTransfer, data, reply, 0);
          reply.readException();
          result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      @Override
      public boolean permitReboot(boolean permission) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean result;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt((permission) ? 1 : 0);
          mRemote.transact(TRANSACTION_permitReboot, data, reply, 0);
          reply.readException();
          result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      @Override
      public boolean permitRemoteControl(int permission) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean result;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Unlike the other two permit calls, this sends the int as it is, and onTransact hands
          // it unchanged to the implementation; the reply is still a 1 or 0 boolean.
          data.writeInt(permission);
          mRemote.transact(TRANSACTION_permitRemoteControl, data, reply, 0);
          reply.readException();
          result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      @Override
      public boolean registerCallback(IOruServiceCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean result;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // The callback travels as its binder, so the service can call back into this process.
          data.writeStrongInterface(callback);
          mRemote.transact(TRANSACTION_registerCallback, data, reply, 0);
          reply.readException();
          result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      @Override
      public int start(String host, int port, boolean isSecure, String path, int exclusiveFunction,
          boolean shouldAcceptPermanentlyRemoteControl, List<String> operationLog, String userId)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int result;
        try {
          // The write order (host, port, isSecure, path, exclusiveFunction,
          // shouldAcceptPermanentlyRemoteControl, operationLog, userId) must match the read order
          // in onTransact.
          data.writeInterfaceToken(DESCRIPTOR);
          // A null host, path or userId round-trips as null through writeString and readString.
          data.writeString(host);
          data.writeInt(port);
          data.writeInt((isSecure) ? 1 : 0);
          data.writeString(path);
          data.writeInt(exclusiveFunction);
          data.writeInt((shouldAcceptPermanentlyRemoteControl) ? 1 : 0);
          // A null list is written as length -1 and read back by createStringArrayList as null,
          // not as an empty list.
          data.writeStringList(operationLog);
          data.writeString(userId);
          mRemote.transact(TRANSACTION_start, data, reply, 0);
          reply.readException();
          // The int result is read raw; its meaning is set by the implementation.
          result = reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      @Override
      public void stop() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Even with no result, the call waits for the reply so that readException can rethrow an
          // exception written on the service side.
          mRemote.transact(TRANSACTION_stop, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public boolean unregisterCallback(IOruServiceCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean result;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // The service receives a binder, not this object; across processes asInterface wraps it
          // in a new Proxy on each call, so a registration can be matched to its unregistration
          // only through asBinder().
          data.writeStrongInterface(callback);
          mRemote.transact(TRANSACTION_unregisterCallback, data, reply, 0);
          reply.readException();
          result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      @Override
      public void updateMediaProjectionIntent() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_updateMediaProjectionIntent, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }

    @Override
    public IBinder asBinder() {
      // The Stub is itself the binder sent to clients.
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Only codes from 1 to 0xffffff must carry the interface token. INTERFACE_TRANSACTION lies
      // outside that range and is answered without one.
      if (code >= TRANSACTION_start && code <= LAST_CALL_TRANSACTION) {
        // enforceInterface rejects the call when the token at the head of data is not DESCRIPTOR,
        // so a transaction meant for another interface never reaches an implementation.
        data.enforceInterface(DESCRIPTOR);
      }
      boolean result;
      switch (code) {
        case INTERFACE_TRANSACTION:
          // Binder's descriptor query is answered with DESCRIPTOR alone, with no exception header.
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_start:
          // Arguments are evaluated left to right, so each read lines up with the Proxy's write
          // order; moving one read shifts every later value, for example handing the port int to
          // isSecure.
          int startResult = start(
              data.readString(),
              data.readInt(),
              data.readInt() != 0,
              data.readString(),
              data.readInt(),
              data.readInt() != 0,
              data.createStringArrayList(),
              data.readString());
          // The no-exception header goes before the result, matching the
          // readException-then-readInt order in the Proxy.
          reply.writeNoException();
          reply.writeInt(startResult);
          return true;
        case TRANSACTION_stop:
          stop();
          reply.writeNoException();
          return true;
        case TRANSACTION_registerCallback:
          // A null binder becomes a null callback through asInterface, while a callback from this
          // same process arrives as its own Stub object.
          result = registerCallback(IOruServiceCallback.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          reply.writeInt((result) ? 1 : 0);
          return true;
        case TRANSACTION_unregisterCallback:
          result = unregisterCallback(IOruServiceCallback.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          reply.writeInt((result) ? 1 : 0);
          return true;
        case TRANSACTION_permitRemoteControl:
          // The permission int reaches the implementation exactly as the Proxy wrote it.
          result = permitRemoteControl(data.readInt());
          reply.writeNoException();
          reply.writeInt((result) ? 1 : 0);
          return true;
        case TRANSACTION_permitReboot:
          result = permitReboot(data.readInt() != 0);
          reply.writeNoException();
          reply.writeInt((result) ? 1 : 0);
          return true;
        case TRANSACTION_permitFileTransfer:
          result = permitFileTransfer(data.readInt() != 0);
          reply.writeNoException();
          reply.writeInt((result) ? 1 : 0);
          return true;
        case TRANSACTION_isRemoteControlCanceled:
          result = isRemoteControlCanceled();
          reply.writeNoException();
          reply.writeInt((result) ? 1 : 0);
          return true;
        case TRANSACTION_updateMediaProjectionIntent:
          updateMediaProjectionIntent();
          reply.writeNoException();
          return true;
        case TRANSACTION_cancelMediaProjectionIntent:
          cancelMediaProjectionIntent();
          reply.writeNoException();
          return true;
      }
      // Unknown codes go to the Binder default handling.
      return super.onTransact(code, data, reply, flags);
    }
  }

  /**
   * Has no binder; every call does nothing and returns 0 or false.
   */
  class Default implements IOruService {
    @Override
    public IBinder asBinder() {
      // Null because there is no binder; writeStrongInterface would send a null binder for this
      // object.
      return null;
    }

    @Override
    public void cancelMediaProjectionIntent() throws RemoteException {
    }

    @Override
    public boolean isRemoteControlCanceled() throws RemoteException {
      return false;
    }

    @Override
    public boolean permitFileTransfer(boolean permission) throws RemoteException {
      return false;
    }

    @Override
    public boolean permitReboot(boolean permission) throws RemoteException {
      return false;
    }

    @Override
    public boolean permitRemoteControl(int permission) throws RemoteException {
      return false;
    }

    @Override
    public boolean registerCallback(IOruServiceCallback callback) throws RemoteException {
      return false;
    }

    @Override
    public int start(String host, int port, boolean isSecure, String path, int exclusiveFunction,
        boolean shouldAcceptPermanentlyRemoteControl, List<String> operationLog, String userId)
        throws RemoteException {
      // A caller cannot tell this 0 apart from a 0 returned by the real service.
      return 0;
    }

    @Override
    public void stop() throws RemoteException {
    }

    @Override
    public boolean unregisterCallback(IOruServiceCallback callback) throws RemoteException {
      return false;
    }

    @Override
    public void updateMediaProjectionIntent() throws RemoteException {
    }
  }

  void cancelMediaProjectionIntent() throws RemoteException;

  boolean isRemoteControlCanceled() throws RemoteException;

  boolean permitFileTransfer(boolean permission) throws RemoteException;

  boolean permitReboot(boolean permission) throws RemoteException;

  boolean permitRemoteControl(int permission) throws RemoteException;

  boolean registerCallback(IOruServiceCallback callback) throws RemoteException;

  /**
   * The parameter order here is the parcel order used by Proxy.start and onTransact.
   */
  int start(String host, int port, boolean isSecure, String path, int exclusiveFunction,
      boolean shouldAcceptPermanentlyRemoteControl, List<String> operationLog, String userId)
      throws RemoteException;

  void stop() throws RemoteException;

  boolean unregisterCallback(IOruServiceCallback callback) throws RemoteException;

  void updateMediaProjectionIntent() throws RemoteException;
}
