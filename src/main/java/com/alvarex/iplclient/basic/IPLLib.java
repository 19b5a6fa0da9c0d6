package com.alvarex.iplclient.basic;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.alvarex.iplclient.delegate.ISender;
import com.alvarex.iplclient.model.IPLPrefStorage;
import com.alvarex.iplclient.model.InstallInfo;
import com.alvarex.iplclient.model.InstallReferrer;
import com.alvarex.iplclient.utils.DeviceInfoHelper;
import com.alvarex.iplclient.utils.Flag;
import com.alvarex.iplclient.utils.GoogleAdIdHelper;
import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The install-reporting ("IPL") client. The app calls init once with its parameters and sender,
 * then applicationStarted on each start. IPLLib reports the start, alive and sign values, keeps
 * the install referrer and deep link (each stored once, in IPLPrefStorage), and once both are
 * known reports the install snapshot, once. It also sends a device status report at most once a
 * day and, when asked to, a device context report at most twice a day.
 */
public class IPLLib {
    private static final String TAG = "IPLLib";

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** The app's settings for the client, filled in before init. */
    public static class InitParameter {
        public Context context;
        public String env;
        public boolean enableDebugLog;
        public boolean enableFacebookSDK;
        public String signature;
        public String lc;
        public long firstActiveTime;
        public boolean autoContextReport;

        public InitParameter(Context context) {
            this.context = context;
        }
    }

    /** Receives a value that may only be known later. */
    public interface ValueCallback<T> {
        void onValueFetched(T value);
    }

    private static InitParameter parameter;
    private static ISender sender;
    private static IPLPrefStorage storage;

    // Callbacks waiting for the install referrer to tell organic from referred users.
    private static final List<ValueCallback<Boolean>> organicCallbacks = new ArrayList<ValueCallback<Boolean>>();

    public static synchronized void init(InitParameter initParameter, ISender reportSender) {
        parameter = initParameter;
        sender = reportSender;
        Flag.DEBUG_LOG = initParameter.enableDebugLog;
        storage = IPLPrefStorage.getInstance(initParameter.context);
        // This build bundles no deep-link source (the Facebook SDK is not in it), so the deferred
        // deep link is confirmed empty: the install snapshot then waits only for the referrer.
        storage.setDeeplinkContent("");
    }

    /**
     * Reports this start: the active level (which also sends start and the status report unless
     * the app is a month old), alive and the app's signature; then the install snapshot if it has
     * just become complete.
     */
    public static void applicationStarted() {
        sender.reportActive(getActiveLevel(System.currentTimeMillis()));
        sender.reportAlive();
        sender.reportSign(parameter.signature);
        tryReportInstallInfo();
        if (parameter.autoContextReport) {
            tryReportContext();
        }
    }

    /**
     * Takes the referrer the store handed to the app on install. Only the first one is kept and
     * reported; later ones are ignored.
     */
    public static void onInstallReferrerReceived(String referrer) {
        if (storage.isInstallReferrerExists()) {
            if (Flag.DEBUG_LOG) {
                Logger.debug(TAG, "install referrer already stored");
            }
            return;
        }
        InstallReferrer installReferrer = storage.generateInstallReferrer(referrer);
        storage.setInstallReferrer(installReferrer);
        sender.reportInstallReferrer(installReferrer);
        sender.reportOrganicStatus();
        notifyOrganicCallbacks();
        tryReportInstallInfo();
    }

    public static void reportEvent(String name, String value) {
        sender.reportEvent(name, value);
    }

    /**
     * Sends the device status (battery, charging, network, uptime) when the last one is a day old
     * or more. The work runs off the caller's thread.
     */
    public static void tryReportPeriodStatus() {
        final long now = System.currentTimeMillis();
        if (now - storage.getLastStatusReportTime() < DAY_MILLIS) {
            return;
        }
        storage.setLastStatusReportTime();
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Context context = parameter.context;
                try {
                    JSONObject status = new JSONObject();
                    status.put("battery", DeviceInfoHelper.getBatteryLevel(context));
                    status.put("plug", DeviceInfoHelper.getPlugState(context).getDisplayName());
                    status.put("net", DeviceInfoHelper.getNetType(context).getDisplayName());
                    status.put("uptime", DeviceInfoHelper.getUpTime(context));
                    JSONObject json = new JSONObject();
                    json.put("ipl_status", status.toString());
                    sender.reportJson(json);
                } catch (JSONException e) {
                    Logger.logException(TAG, e);
                }
            }
        });
    }

    /**
     * True when the stored referrer is the store's organic one (utm_medium=organic) or no
     * campaign at all; false when it names a campaign. Before any referrer arrives the user
     * counts as organic.
     */
    public static boolean isOrganicUser() {
        InstallReferrer referrer = storage.getInstallReferrer();
        if (referrer == null || TextUtils.isEmpty(referrer.getReferrer())) {
            return true;
        }
        String text = referrer.getReferrer();
        return text.contains("utm_medium=organic") || !text.contains("utm_");
    }

    /**
     * Answers at once when the referrer is known, else when it arrives.
     */
    public static void confirmIsOrganicUser(ValueCallback<Boolean> callback) {
        boolean known;
        synchronized (organicCallbacks) {
            known = storage.isInstallReferrerExists();
            if (!known) {
                organicCallbacks.add(callback);
            }
        }
        if (known) {
            callback.onValueFetched(isOrganicUser());
        }
    }

    private static void notifyOrganicCallbacks() {
        List<ValueCallback<Boolean>> waiting;
        synchronized (organicCallbacks) {
            waiting = new ArrayList<ValueCallback<Boolean>>(organicCallbacks);
            organicCallbacks.clear();
        }
        boolean organic = isOrganicUser();
        for (ValueCallback<Boolean> callback : waiting) {
            callback.onValueFetched(organic);
        }
    }

    // LEVEL_1 on the first day of use, then 2nd day, first week, second week, first month, later.
    static ISender.ActiveLevel getActiveLevel(long now) {
        long days = (now - parameter.firstActiveTime) / DAY_MILLIS;
        if (parameter.firstActiveTime <= 0 || days <= 0) {
            return ISender.ActiveLevel.LEVEL_1;
        } else if (days == 1) {
            return ISender.ActiveLevel.LEVEL_2;
        } else if (days < 7) {
            return ISender.ActiveLevel.LEVEL_3;
        } else if (days < 14) {
            return ISender.ActiveLevel.LEVEL_4;
        } else if (days < 30) {
            return ISender.ActiveLevel.LEVEL_5;
        }
        return ISender.ActiveLevel.LEVEL_6;
    }

    /**
     * Builds the install snapshot when referrer and deep link are both stored, and reports it the
     * one time it is built. The advertising id is looked up off the main thread first.
     */
    private static void tryReportInstallInfo() {
        final boolean reportedBefore = storage.isInstallInfoExist();
        final InstallInfo info = storage.getInstallInfo(parameter);
        if (info == null || reportedBefore) {
            return;
        }
        Runnable report = new Runnable() {
            @Override
            public void run() {
                info.setGoogleAdvertisingId(GoogleAdIdHelper.getAdId(parameter.context));
                sender.reportInstallInfo(info);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            BackgroundExecutor.execute(report);
        } else {
            report.run();
        }
    }

    // Memory, storage, CPU idle and SIM state, at most twice in any 24 hours.
    private static void tryReportContext() {
        final long now = System.currentTimeMillis();
        long[] times = storage.getLastTwoContextReportTimeMillis();
        if (times.length >= 2 && now - Math.min(times[0], times[1]) < DAY_MILLIS) {
            return;
        }
        storage.saveContextReportTimeMillis(now);
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Context context = parameter.context;
                try {
                    JSONObject device = new JSONObject();
                    device.put("mem", DeviceInfoHelper.getMemorySpace(context));
                    device.put("free_mem", DeviceInfoHelper.getFreeMemorySpace(context));
                    device.put("fs", DeviceInfoHelper.getFileSystemSpace(context));
                    device.put("free_fs", DeviceInfoHelper.getFreeFileSystemSpace(context));
                    device.put("cpu_idle", DeviceInfoHelper.getCPUIdle(context));
                    device.put("sim", DeviceInfoHelper.getSIMState(context).name());
                    JSONObject json = new JSONObject();
                    json.put("ipl_context", device.toString());
                    sender.reportJson(json);
                } catch (JSONException e) {
                    Logger.logException(TAG, e);
                }
            }
        });
    }
}
