/*
 * Gathers snapshots of device status. RAM comes from /proc/meminfo and ActivityManager, external
 * storage from StatFs, and the CPU idle share from parsing one run of the top command. Battery
 * level, temperature and plug state come from the sticky battery broadcast, alongside network type
 * and SIM state. Each getter is a stateless static call that reads the system afresh, and nothing
 * is cached. Several failures surface as negative sentinel constants instead of exceptions, and
 * the enums turn platform integer codes into fixed values with an UNKNOWN fallback.
 */
package com.alvarex.iplclient.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.duapps.gifmaker.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class DeviceInfoHelper {
    /**
     * Negative sentinels are returned in place of a reading, and they share values across kinds.
     * Depending on the method, -1 means no battery, no CPU line, no RAM or no storage, and -2
     * means either a missing battery level or unparsable CPU output. Callers must know which
     * method produced the value.
     */
    private static final int NO_BATTERY_LEVEL_INFO = -2;
    private static final int NO_BATTERY_SCALE_INFO = -3;
    private static final int NO_BATTERY_INFO = -1;
    private static final int NO_BATTERY_TEMPERATURE_INFO = -4;
    private static final int USAGE_INFO_UNEXPECTED_FORMAT = -2;
    private static final int NO_CPU_USAGE_INFO = -1;
    private static final int NO_RAM_INFO = -1;
    private static final int NO_EXTERNAL_STORAGE = -1;
    private static final String TAG = "DeviceInfoHelper";

    public static enum PlugState {
        UNKNOWN("UNKNOWN"),
        AC("AC"),
        USB("USB"),
        WIRELESS("WIRELESS"),
        ON_BATTERY("ON_BATTERY");

        private final String displayName;
        private PlugState(String displayName) {
            this.displayName = displayName;
        }

        /**
         * Overloads the enum's generated valueOf(String). Plug codes 1 and 2 and the wireless code
         * map to their sources, and 0 maps to battery power. The -1 default used when the extra is
         * missing, like any other code, gives UNKNOWN.
         */
        public static PlugState valueOf(int plug) {
            switch (plug) {
                case 0: return ON_BATTERY;
                case 1: return AC;
                case 2: return USB;
                case BatteryManager.BATTERY_PLUGGED_WIRELESS: return WIRELESS;
            }
            return UNKNOWN;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public static enum NetType {
        _2G("2g"),
        _3G("3g"),
        _4G("4g"),
        WIFI("wifi"),
        NONE("none"),
        UNKNOWN("unknown");

        private final String displayName;
        private NetType(String displayName) {
            this.displayName = displayName;
        }

        /**
         * Maps the integer codes returned by NetworkUtils.getNetworkType. Only -1, 1, 2, 3 and 5
         * are recognised, so 4 or any other value becomes UNKNOWN.
         */
        public static NetType valueOf(int networkType) {
            switch (networkType) {
                case -1:
                    return NONE;
                case 1:
                    return WIFI;
                case 2:
                    return _2G;
                case 3:
                    return _3G;
                case 5:
                    return _4G;
            }
            return UNKNOWN;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public static enum SIMState {
        SIM_STATE_UNKNOWN,
        SIM_STATE_ABSENT,
        SIM_STATE_PIN_REQUIRED,
        SIM_STATE_PUK_REQUIRED,
        SIM_STATE_NETWORK_LOCKED,
        SIM_STATE_READY;

        /**
         * Any TelephonyManager state not listed here, including SIM_STATE_UNKNOWN itself, falls
         * back to SIM_STATE_UNKNOWN.
         */
        public static SIMState valueOf(int state) {
            switch (state) {
                case TelephonyManager.SIM_STATE_ABSENT:
                    return SIM_STATE_ABSENT;
                case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                    return SIM_STATE_PIN_REQUIRED;
                case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                    return SIM_STATE_PUK_REQUIRED;
                case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                    return SIM_STATE_NETWORK_LOCKED;
                case TelephonyManager.SIM_STATE_READY:
                    return SIM_STATE_READY;
            }
            return SIM_STATE_UNKNOWN;
        }
    }

    /**
     * 获取ram总容量
     *
     * @param context
     * @return 设备和系统所占的ram总大小，单位byte; 发生异常的话返回-1
     */
    public static long getMemorySpace(Context context) {
        // The context is unused; the total comes from the first line of /proc/meminfo.
        return getTotalRAMInBytes();
    }

    /**
     * 获取ram 可用容量
     *
     * @param context
     * @return 可用ram大小，单位byte
     */
    public static long getFreeMemorySpace(Context context) {
        final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Fills mi in place. availMem is in bytes despite the local variable's name, and a null
        // context throws.
        activityManager.getMemoryInfo(mi);
        long availableMegs = mi.availMem;
        return availableMegs;
    }

    /**
     * 获取存储总容量
     *
     * @param context
     * @return 可用存储总大小，单位byte;发生异常或外部存储不可用的话返回-1
     */
    public static long getFileSystemSpace(Context context) {
        long fileSize = -1;
        try {
            // Only a mounted external volume is measured; otherwise, or on any exception from
            // StatFs, -1 is returned.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File pathFile = Environment.getExternalStorageDirectory();
                StatFs statFs = new StatFs(pathFile.getPath());
                long blockSize = statFs.getBlockSize();
                long blockCount = statFs.getBlockCount();
                // Both factors are longs, so the product is computed in 64 bits. For example,
                // 4096-byte blocks times 3,000,000 blocks gives 12,288,000,000, beyond int range.
                fileSize = blockSize * blockCount;
            }
        } catch (Exception e) {
        }
        return fileSize;
    }

    /**
     * 获取可用存储空间
     *
     * @param context
     * @return 可用存储容量(bytes)
     */
    public static long getFreeFileSystemSpace(Context context) {
        long freeFileSize = NO_EXTERNAL_STORAGE;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File pathFile = Environment.getExternalStorageDirectory();
                StatFs statFs = new StatFs(pathFile.getPath());
                long blockSize = statFs.getBlockSize();
                // Available blocks are the ones usable by apps, which can be fewer than the free
                // blocks the file system counts.
                long freeBlockSize = statFs.getAvailableBlocks();
                freeFileSize = freeBlockSize * blockSize;
            }
        } catch (Exception e) {
        }
        return freeFileSize;
    }

    /**
     * 执行top命令，返回CPU使用信息所在的行
     *
     * @return CPU使用信息行，未找到返回null
     */
    private static String executeTopForCPUUsage() {
        String lastUsageInfoLine = null;
        BufferedReader reader = null;
        Process process = null;
        try {
            // "-n 1" makes top print a single refresh and exit. Reading stops at the first line
            // isCPUUsageLine accepts and returns it directly; end of output or an IOException
            // leads to null.
            process = Runtime.getRuntime().exec("top -n 1");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            do {
                line = reader.readLine();
                if (line != null && isCPUUsageLine(line)) {
                    lastUsageInfoLine = line;
                    return line;
                }
            } while (line != null);
        } catch (IOException e) {
            if (Flag.DEBUG_LOG) {
                Log.e(TAG, "error in getting CPU line of top", e);
            }
        } finally {
            // Runs on every exit, including the early return, so the stream is closed and the
            // child process killed even while top is still writing.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (IOException ignore) { }
        }
        if (lastUsageInfoLine == null) {
            return null;
        } else {
            if (isCPUUsageLine(lastUsageInfoLine)) {
                return lastUsageInfoLine;
            } else {
                return null;
            }
        }
    }

    private static boolean isCPUUsageLine (String input) {
        // Accepts the raw tick-count summary, such as "User 10 + Nice 0 + Sys 5 + Idle 300 = 315",
        // and rejects any "User" line that carries percentages.
        return input.startsWith("User") && input.contains("=") && !input.contains("%");
    }

    /**
     * 获取当前系统运行时间，单位秒
     *
     * @param context
     * @return upTime/1000
     */
    public static int getUpTime(Context context) {
        // uptimeMillis stops while the device is in deep sleep. Dividing before the cast
        // truncates, so 123456789 ms becomes 123456 s.
        long uptime = SystemClock.uptimeMillis() / 1000;
        return (int) uptime;
    }

    /**
     * 获取CPU空闲率
     *
     * @param context
     * @return 空闲率
     */
    public static float getCPUIdle(Context context) {
        String topResult = executeTopForCPUUsage();
        if (topResult == null) {
            return NO_CPU_USAGE_INFO;
        }
        // The idle count must sit between " + " separators, and the total must be the number after
        // "=" at the very end of the line.
        Pattern idleInfoPattern = Pattern.compile("\\+ Idle (\\d+) \\+");
        Matcher m = idleInfoPattern.matcher(topResult);
        if (m.find()) {
            String idleRaw = m.group(1);
            float idle = 0;
            try {
                idle = Float.parseFloat(idleRaw);
            } catch (NumberFormatException e) {
                return USAGE_INFO_UNEXPECTED_FORMAT;
            }
            Pattern totalInfoPattern = Pattern.compile("= (\\d+)$");
            Matcher m1 = totalInfoPattern.matcher(topResult);
            if (m1.find()) {
                String totalRaw = m1.group(1);
                float total = 0;
                try {
                    total = Float.parseFloat(totalRaw);
                } catch (NumberFormatException e) {
                    return USAGE_INFO_UNEXPECTED_FORMAT;
                }
                // Example: idle 300 and total 315 give 300 / 315 * 100 ≈ 95.24. Float division
                // does not throw, so a total of 0 yields Infinity, or NaN when idle is also 0.
                return idle / total * 100;
            }
        }
        // Reached when either pattern fails to match; a missing top line returns -1 earlier
        // instead.
        return USAGE_INFO_UNEXPECTED_FORMAT;
    }

    /**
     * 读取ram总大小
     *
     * @return bytes，失败返回-1
     */
    private static long getTotalRAMInBytes() {
        long ramSize = NO_RAM_INFO;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            // Only the first line is read, which in /proc/meminfo is the MemTotal entry, such as
            // "MemTotal: 2048000 kB", and the first digit run in it is taken.
            String load = reader.readLine();
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);
            reader.close();
            if (m.find()) {
                String memoryKbString = m.group(1);//stored in KiB
                ramSize = Long.parseLong(memoryKbString);
                // Example: 2048000 KiB times 1024 is 2,097,152,000 bytes.
                ramSize *= 1024;//kB to B
            }
        } catch (IOException ex) {
            if (Flag.DEBUG_LOG) {
                Log.e(TAG,"read file error", ex);
            }
        }
        return ramSize;
    }

    /**
     * 获取电池容量，50表示当前50%电量
     *
     * @param context
     * @return batteryLevel
     */
    public static int getBatteryLevel(Context context) {
        // Passing a null receiver only returns the current sticky battery broadcast without
        // registering anything, so there is nothing to unregister later.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scaleFactor = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level == -1) {
                return NO_BATTERY_LEVEL_INFO;
            }
            if (scaleFactor == -1) {
                return NO_BATTERY_SCALE_INFO;
            }
            // Float division is followed by truncation; for example, level 37 on scale 50 gives
            // 0.74 * 100 = 74.
            return (int)(((float) level / scaleFactor) * 100.0f);
        }
        return NO_BATTERY_INFO;
    }

    /**
     * 获取电池温度
     *
     * @param context
     * @return 电池温度，无电池信息返回-1，无温度信息返回-4
     */
    public static int getBatteryTemperature(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            int temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            // The extra is in tenths of a degree Celsius. A missing value (-1), zero and any
            // below-zero reading all return -4.
            if (temperature <= 0) {
                return NO_BATTERY_TEMPERATURE_INFO;
            }
            // Integer division truncates toward zero, so 315 becomes 31.
            return temperature / 10;
        }
        return NO_BATTERY_INFO;
    }

    /**
     * 获取电池充电状态
     *
     * @param context
     * @return 电池充电状态
     */
    public static PlugState getPlugState(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) {
            return PlugState.UNKNOWN;
        }
        // A missing extra yields -1, which PlugState.valueOf maps to UNKNOWN.
        int plug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return PlugState.valueOf(plug);
    }

    /**
     * 获取当前网络环境
     *
     * @param context
     * @return 当前网络环境
     */
    public static NetType getNetType(Context context) {
        return NetType.valueOf(NetworkUtils.getNetworkType(context));
    }

    /**
     * 获取sim卡状态
     *
     * @param context
     * @return sim卡状态
     */
    public static SIMState getSIMState(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return SIMState.valueOf(telMgr.getSimState());
    }
}
