/*
 * Defines a cross-process binder interface for a receipt-number view with five calls: start, stop,
 * show, hide and resume, each returning a boolean. A caller turns an IBinder into this interface
 * with Stub.asInterface, which returns the local object when the binder lives in the same process
 * and otherwise wraps it in Proxy. Proxy writes the descriptor token and any arguments into a
 * Parcel, sends a transaction code, then reads a possible exception followed by an int result. On
 * the receiving side, Stub.onTransact checks the token, reads the arguments in the same order,
 * calls the implementation and writes the reply. Default returns false from every call and a null
 * binder.
 */
package com.lanretix.android.remotesupport;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IReceiptNumberViewService extends IInterface {
  String DESCRIPTOR = "com.lanretix.android.remotesupport.IReceiptNumberViewService";

  /**
   * Service-side base: a subclass implements the five calls, and onTransact dispatches incoming
   * transactions to them.
   */
  abstract class Stub extends Binder implements IReceiptNumberViewService {
    /**
     * Proxy and onTransact must use the same code for each call; start is 1 and the rest run up to
     * 5, inside the range where onTransact enforces the interface token.
     */
    static final int TRANSACTION_hide = 4;
    static final int TRANSACTION_resume = 5;
    static final int TRANSACTION_show = 3;
    static final int TRANSACTION_start = 1;
    static final int TRANSACTION_stop = 2;

    /**
     * Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface hand it
     * back directly to callers in the same process.
     */
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null. An in-process binder gives the same object, so its calls are plain
     * method calls with no parceling. Any other binder is wrapped in a new Proxy.
     */
    public static IReceiptNumberViewService asInterface(IBinder obj) {
      if (obj == null)
        return null;
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof IReceiptNumberViewService)
        return (IReceiptNumberViewService) iin;
      return new Proxy(obj);
    }

    /**
     * Client side of the interface. Each call blocks in transact with flags 0 until the other
     * process has written its reply.
     */
    private static class Proxy implements IReceiptNumberViewService {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      @Override
      public boolean hide() throws RemoteException {
        // Both Parcels are taken from the platform pool, and the finally block returns them even
        // when transact or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean result;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_hide, data, reply, 0);
          // The reply holds an exception header and then an int. readException rethrows an
          // exception written by the remote side before the result is read; otherwise onTransact's
          // 1 for true reads back as true.
          reply.readException();
          result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      /**
       * Answers locally from the constant without a transaction.
       */
      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public boolean resume() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean result;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_resume, data, reply, 0);
          reply.readException();
          result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      @Override
      public boolean show() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean result;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_show, data, reply, 0);
          reply.readException();
          result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      @Override
      public boolean start(String cookie, String number, String htmlContent, String userId,
          IReceiptViewNumberServiceCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean result;
        try {
          // The write order (cookie, number, htmlContent, userId, callback) must match the read
          // order in onTransact.
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(cookie);
          data.writeString(number);
          data.writeString(htmlContent);
          data.writeString(userId);
          // The receiver turns this back into an object with readStrongBinder and
          // IReceiptViewNumberServiceCallback.Stub.asInterface, so a null callback arrives as
          // null.
          data.writeStrongInterface(callback);
          mRemote.transact(TRANSACTION_start, data, reply, 0);
          reply.readException();
          result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      @Override
      public boolean stop() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean result;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_stop, data, reply, 0);
          reply.readException();
          result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }
    }

    /**
     * Stub is itself the Binder, so it returns itself.
     */
    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Only the user call codes carry a token to check, and enforceInterface throws on a
      // mismatch. INTERFACE_TRANSACTION lies above LAST_CALL_TRANSACTION, so it is answered
      // without a check.
      if (code >= TRANSACTION_start && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        // The arguments are read in the order Proxy.start wrote them. If that order changed on
        // only one side, cookie, number, htmlContent and userId would silently swap.
        case TRANSACTION_start:
          boolean result = start(
              data.readString(),
              data.readString(),
              data.readString(),
              data.readString(),
              IReceiptViewNumberServiceCallback.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          // The boolean travels as an int, 1 for true and 0 for false, which Proxy turns back with
          // a nonzero test.
          reply.writeInt((result) ? 1 : 0);
          return true;
        case TRANSACTION_stop:
          result = stop();
          reply.writeNoException();
          reply.writeInt((result) ? 1 : 0);
          return true;
        case TRANSACTION_show:
          result = show();
          reply.writeNoException();
          reply.writeInt((result) ? 1 : 0);
          return true;
        case TRANSACTION_hide:
          result = hide();
          reply.writeNoException();
          reply.writeInt((result) ? 1 : 0);
          return true;
        case TRANSACTION_resume:
          result = resume();
          reply.writeNoException();
          reply.writeInt((result) ? 1 : 0);
          return true;
      }
      // Codes not handled here go to Binder.onTransact, which covers the platform's built-in
      // codes.
      return super.onTransact(code, data, reply, flags);
    }
  }

  /**
   * No-op implementation: its binder is null and every call reports false without doing anything.
   */
  class Default implements IReceiptNumberViewService {
    @Override
    public IBinder asBinder() {
      return null;
    }

    @Override
    public boolean hide() throws RemoteException {
      return false;
    }

    @Override
    public boolean resume() throws RemoteException {
      return false;
    }

    @Override
    public boolean show() throws RemoteException {
      return false;
    }

    @Override
    public boolean start(String cookie, String number, String htmlContent, String userId,
        IReceiptViewNumberServiceCallback callback) throws RemoteException {
      return false;
    }

    @Override
    public boolean stop() throws RemoteException {
      return false;
    }
  }

  boolean hide() throws RemoteException;

  boolean resume() throws RemoteException;

  boolean show() throws RemoteException;

  boolean start(String cookie, String number, String htmlContent, String userId,
      IReceiptViewNumberServiceCallback callback) throws RemoteException;

  boolean stop() throws RemoteException;
}
