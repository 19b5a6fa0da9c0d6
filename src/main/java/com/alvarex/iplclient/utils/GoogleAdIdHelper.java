/*
 * Looks up the Google advertising ID on a worker thread. getAdId first calls the Play services
 * AdvertisingIdClient through reflection, which works only when that library is on the classpath.
 * If that yields null or an empty string, it binds to the Play services identifier service and
 * talks to it through raw binder transactions in AdvertisingInterface. AdvertisingConnection hands
 * the binder from the connection callback to the blocked caller, and the caller unbinds when done.
 * Failures are swallowed at every step, and getAdId turns a final null into "".
 */
package com.alvarex.iplclient.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class GoogleAdIdHelper {
    final static String LOG_TAG = "GMS";
    public static String getAdId(Context context) {
        // 不允许在ui线程调用，最好放在子线程中
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot get advertising info on main thread.");
        }
        String advertisingId = getAdvertisingIdByReflect(context);
        // TextUtils.isEmpty treats null and "" alike, so either one triggers the binder fallback.
        if (TextUtils.isEmpty(advertisingId)) {
            advertisingId = getAdvertisingIdByIntent(context);
        }
        if (advertisingId == null) {
            advertisingId = "";
        }
        if (Flag.DEBUG_LOG) {
            Log.d(LOG_TAG, "getAdvertisingId = "+ advertisingId);
        }
        return advertisingId;
    }

    private static String getAdvertisingIdByIntent(Context context) {
        String infoStr = null;
        try {
            // When binding fails or a transaction throws, getAdvertisingIdInfo returns null. The
            // getId call then throws NullPointerException, which this catch turns into a null
            // result.
            infoStr = getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return infoStr;
    }

    private static String getAdvertisingIdByReflect(Context context) {
        String infoStr = null;
        // 通过反射的方式首先获得AdvertisingIdClient.getAdvertisingIdInfo方法，由于该方法是静态方法，所以可以直接传递null
        String className = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
        String methodName = "getAdvertisingIdInfo";
        Method getAdvertisingIdInfoMethod = getMethod(className, methodName, new Class[]{Context.class});
        if (getAdvertisingIdInfoMethod == null) {
            if (Flag.DEBUG_LOG) {
                Log.d(LOG_TAG, "getAdvertisingIdInfo =  null");
            }
        } else {
            // invokeMethod returns null on any failure, including an exception thrown inside the
            // Play services call itself.
            Object info = invokeMethod(null, getAdvertisingIdInfoMethod, new Object[]{context});
            if (info == null) {
                if (Flag.DEBUG_LOG) {
                    Log.d(LOG_TAG, "advertisingInfo =  null");
                }
            } else {
                // 获取Info类的getId和isLimitAdTrackingEnabled的Method，其中后者不需要使用到，但是为了校验一下方法是存在的
                Method getIDMethod = getMethod(info.getClass(), "getId", new Class[0]);
                Method isLimitAdTrackingEnabledMethod = getMethod(info.getClass(), "isLimitAdTrackingEnabled", new Class[0]);
                if (getIDMethod == null || isLimitAdTrackingEnabledMethod == null) {
                    if (Flag.DEBUG_LOG) {
                        Log.d(LOG_TAG, "getId =  null"+" or "+"isLimitAdTrackingEnabled = null");
                    }
                } else {
                    infoStr = (String) invokeMethod(info, getIDMethod, new Object[0]);
                }
            }
        }
        return infoStr;
    }

    private static AdInfo getAdvertisingIdInfo(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("Cannot be called from the main thread");
        AdInfo adInfo = null;
        AdvertisingConnection connection = new AdvertisingConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // bindService returns false when the service cannot be found or bound, which leaves adInfo
        // null.
        if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            try {
                // getBinder blocks until onServiceConnected delivers the binder, and both
                // transactions then use it. unbindService in finally releases the binding whether
                // they succeed or throw.
                AdvertisingInterface adInterface = new AdvertisingInterface(connection.getBinder());
                adInfo = new AdInfo(adInterface.getId(), adInterface.isLimitAdTrackingEnabled(true));
            } catch (Exception exception) {
            } finally {
                context.unbindService(connection);
            }
        }
        return adInfo;
    }

    static Method getMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes) {
        Method method = null;
        try {
            // Class.getMethod finds only public methods, inherited ones included; a missing method
            // gives null rather than an exception.
            method = clazz.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException exception) {
        }
        return method;
    }

    static Method getMethod(String className, String methodName, Class<?>[] parameterTypes) {
        Method method = null;
        try {
            // A class absent from the classpath also gives null, so callers need only one null
            // check for both failures.
            method = getMethod(Class.forName(className), methodName, parameterTypes);
        } catch (ClassNotFoundException exception) {
        }
        return method;
    }

    static Object invokeMethod(Object object, Method method, Object[] args) {
        Object result = null;
        try {
            // Any failure, including an exception thrown by the invoked method, is swallowed and
            // reported as null. That cannot be told apart from a method that returned null itself.
            result = method.invoke(object, args);
        } catch (Exception exception) {
        }
        return result;
    }


    /**
     * Immutable holder for one reply from the binder fallback; callers in this class read only the
     * ID.
     */
    private static final class AdInfo {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return this.advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return this.limitAdTrackingEnabled;
        }
    }

    /**
     * Hand-written client for the identifier service. Each call writes the interface token so the
     * remote stub accepts the parcel, then sends a fixed transaction code.
     */
    private static final class AdvertisingInterface implements IInterface {
        private IBinder binder;

        public AdvertisingInterface(IBinder pBinder) {
            binder = pBinder;
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }

        public String getId() throws RemoteException {
            // 获取id的接口，在规范上是1
            final int getId = 1;
            final String idString = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
            final Parcel dataCall = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            String id;
            try {
                dataCall.writeInterfaceToken(idString);
                binder.transact(getId, dataCall, reply, 0);
                // readException rethrows any exception the service wrote into the reply, before
                // the result is read.
                reply.readException();
                id = reply.readString();
            } finally {
                // Parcels come from a shared pool and are returned here even when transact throws.
                reply.recycle();
                dataCall.recycle();
            }
            return id;
        }

        public boolean isLimitAdTrackingEnabled(boolean paramBoolean) throws RemoteException {
            final int isLimitedTrackingEnabledCall = 2;
            final Parcel dataCall = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            final String interfaceString = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
            boolean isLimitedTrackingEnabled;
            try {
                dataCall.writeInterfaceToken(interfaceString);
                // The flag travels as an int, 1 for true and 0 for false, and any nonzero reply
                // int is read back as true.
                dataCall.writeInt(paramBoolean ? 1 : 0);
                binder.transact(isLimitedTrackingEnabledCall, dataCall, reply, 0);
                reply.readException();
                isLimitedTrackingEnabled = reply.readInt() != 0;
            } finally {
                reply.recycle();
                dataCall.recycle();
            }
            return isLimitedTrackingEnabled;
        }
    }

    private static class AdvertisingConnection implements ServiceConnection {
        /**
         * The queue is unbounded, so put in the callback never blocks, while take in getBinder
         * waits until the first binder arrives.
         */
        private final BlockingQueue<IBinder> queue = new LinkedBlockingQueue<>();
        boolean retrieved = false;

        public AdvertisingConnection() {
        }

        public IBinder getBinder() throws InterruptedException {
            // A connection is expected to deliver one binder, so a second take could wait
            // indefinitely; the flag makes a repeat call fail at once instead.
            if (retrieved) throw new IllegalStateException("Binder already consumed");
            retrieved = true;
            return queue.take();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                this.queue.put(binder);
            } catch (InterruptedException ignore) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
