/*
 * Declares a binder interface with three calls, start, interrupt with a flag, and stop, each
 * returning a boolean. A service extends Stub and implements the calls; Stub.onTransact unpacks
 * incoming transactions and runs them, while Proxy packs the same calls into parcels on the client
 * side. Both sides must agree on DESCRIPTOR, the transaction codes and the reply layout: no
 * exception, then an int that is 1 for true.
 */
package com.lanretix.android.remotesupport;

public interface IInterruptRequestViewService extends android.os.IInterface
{
  /**
   * Written as a token ahead of every call and checked by the receiving stub, so both sides must
   * use the same value or calls fail.
   */
  java.lang.String DESCRIPTOR = "com.lanretix.android.remotesupport.IInterruptRequestViewService";
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.lanretix.android.remotesupport.IInterruptRequestViewService
  {
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registers this object under DESCRIPTOR so that queryLocalInterface can return it directly
      // within the same process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.lanretix.android.remotesupport.IInterruptRequestViewService interface,
     * generating a proxy if needed.
     */
    public static com.lanretix.android.remotesupport.IInterruptRequestViewService asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // A same-process stub is returned as is, so its calls run as direct method calls without
      // parceling.
      if (((iin!=null)&&(iin instanceof com.lanretix.android.remotesupport.IInterruptRequestViewService))) {
        return ((com.lanretix.android.remotesupport.IInterruptRequestViewService)iin);
      }
      return new com.lanretix.android.remotesupport.IInterruptRequestViewService.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      // Only app-defined codes carry the token; system codes such as INTERFACE_TRANSACTION do not,
      // so checking them would fail.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_start:
        {
          boolean _result = this.start();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_interrupt:
        {
          // The flag travels as an int, and any nonzero value reads as true.
          boolean _result = this.interrupt((0!=data.readInt()));
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_stop:
        {
          boolean _result = this.stop();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
      }
      // Unknown codes fall through to the default Binder handling.
      return super.onTransact(code, data, reply, flags);
    }
    private static class Proxy implements com.lanretix.android.remotesupport.IInterruptRequestViewService
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public boolean start() throws android.os.RemoteException
      {
        // Parcels come from a pool and are recycled in finally, even when transact or
        // readException throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 makes this a blocking call that waits for the reply.
          mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
          // Rethrows an exception the remote side wrote in place of writeNoException, before the
          // result is read.
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean interrupt(boolean interrupted) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(((interrupted)?(1):(0)));
          mRemote.transact(Stub.TRANSACTION_interrupt, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean stop() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }
    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order, and Proxy and onTransact
     * must use the same numbers.
     */
    static final int TRANSACTION_start = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_interrupt = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_stop = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
  }
  public boolean start() throws android.os.RemoteException;
  public boolean interrupt(boolean interrupted) throws android.os.RemoteException;
  public boolean stop() throws android.os.RemoteException;
  /**
   * A fallback in which every call returns false and the binder is null.
   */
  class Default implements com.lanretix.android.remotesupport.IInterruptRequestViewService
  {
    @Override public boolean start() throws android.os.RemoteException
    {
      return false;
    }
    @Override public boolean interrupt(boolean interrupted) throws android.os.RemoteException
    {
      return false;
    }
    @Override public boolean stop() throws android.os.RemoteException
    {
      return false;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
}
