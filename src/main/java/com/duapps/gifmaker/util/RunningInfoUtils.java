package com.duapps.gifmaker.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.briromex.base.log.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RunningInfoUtils {

    private static ActivityManager activityManager;
    private static PackageManager packageManager;
    private static List<String> homePackages;

    /**
     * Only the part before the first NUL byte comes back, because readFileAsAscii stops at byte 0
     * and /proc cmdline separates arguments with NUL. That part is the process name, which for app
     * processes is the package name.
     */
    private static String readCmdline(int pid) throws IOException {
        // read cmdline
        final String filename = String.format("/proc/%d/cmdline", pid);
        String content = readFileAsAscii(filename);
        return content.replace("\n", "");
    }

    /**
     * Returns the package of the foreground app, or null if none is found. On Lollipop and later
     * it scans /proc, and that scan returns "" when /proc cannot be listed.
     */
    public static String getForegroundPackage(Context context) {
        ensurePackageManager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return findForegroundPackage(context);
        }

        ensureActivityManager(context);
        // Takes the first task that has a top activity, which is the most recently active one.
        List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(50);
        if (taskInfos != null)
            for (ActivityManager.RunningTaskInfo taskInfo : taskInfos) {
                if (taskInfo == null || taskInfo.topActivity == null)
                    continue;
                return taskInfo.topActivity.getPackageName();
            }
        return null;
    }

    /**
     * Reads bytes until end of file or the first NUL byte, whichever comes first. Returns null if
     * any byte is outside 0..127.
     */
    private static String readFileAsAscii(String filename) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedInputStream is = new BufferedInputStream(new FileInputStream(filename));
        try {
            int ch = is.read();
            while (ch > 0) {
                if (!isAscii(ch)) {
                    sb = null;
                    break;
                }
                sb.append((char) ch);
                ch = is.read();
            }
        } finally {
            is.close();
        }
        return sb != null ? sb.toString() : null;
    }

    /**
     * Launcher packages are looked up once and cached for the life of the process. If the query
     * finds none, the cache stays null and the query runs again on the next call.
     */
    private static boolean isHomeApp(Context context, String packageName) {
        ensurePackageManager(context);
        if (homePackages == null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> resolveInfos = packageManager
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            int size = resolveInfos.size();
            if (size > 0) {
                homePackages = new ArrayList<>();
                for (ResolveInfo info : resolveInfos) {
                    homePackages.add(info.activityInfo.packageName);
                    Logger.debug("RunningInfoUtils", "[isHomeApp] Home packageName is "
                            + info.activityInfo.packageName);
                }
            }
        }

        if (homePackages != null && homePackages.size() > 0)
            return homePackages.contains(packageName);
        return false;
    }

    /**
     * Returns -1 when the file content does not parse as an integer.
     */
    private static int getOomScore(int pid) throws IOException {
        int score = -1;
        String oomFile = String.format("/proc/%d/oom_score", pid);
        String oomScore = readFileAsAscii(oomFile);
        oomScore = oomScore.replace("\n", "");
        try {
            return Integer.parseInt(oomScore);
        } catch (NumberFormatException e) {
            score = -1;
        }
        return score;
    }

    /**
     * Picks, among visible foreground app processes, the one with the lowest oom_score. Returns
     * null if none qualifies.
     */
    public static String findForegroundPackage(Context context) {
        String ret = null;
        final File procDir = new File("/proc");
        File[] files = procDir.listFiles();
        if (files == null) {
            Logger.warn("RunningInfoUtils", "the proc directory is not exist or empty");
            return "";
        }
        // Starts at MAX_VALUE so the first candidate with a readable score always wins.
        int score = Integer.MAX_VALUE;
        int pid;
        for (File f : files) {
            if (!f.isDirectory())
                continue;

            try {
                // Only numeric entries under /proc are process directories.
                pid = Integer.parseInt(f.getName());
            } catch (NumberFormatException e) {
                // this is not a folder for process
                continue;
            }

            try {
                // Get application's name and uid
                int gid = getCpuGroupUid(pid);
                if (gid != -1) {
                    String pkg = readCmdline(pid);
                    // ignore system uids unless the process is a launcher
                    if (gid >= 1000 && gid <= 1038 && !isHomeApp(context, pkg))
                        continue;

                    // Strips the per-user offset. For example, uid 110025 gives 110025 - 10000 =
                    // 100025, and the loop reduces it to 25.
                    int appId = gid - Process.FIRST_APPLICATION_UID;
                    // check multiuser
                    while (appId > 100000) {
                        appId -= 100000;
                    }

                    // A negative value means the uid is below the first application uid.
                    if (appId < 0 && !isHomeApp(context, pkg))
                        continue; // ignore non
                    // application
                    // process
                    if (pkg.contains("com.android.systemui"))
                        continue;//ignore system ui

                    // Named secondary processes use "package:name", so only each app's main
                    // process is considered.
                    if (pkg.contains(":"))
                        continue; // ignorm multi processes of application

                    // check foreground
                    boolean fgFlag = true;

                    File adjFile = new File(String.format("/proc/%d/oom_score_adj", pid));
                    // If the file cannot be read, the process is still treated as foreground. Only
                    // an adj of exactly 0 counts as foreground.
                    if (adjFile.canRead()) {
                        String adjResult = readFileAsAscii(adjFile.getAbsolutePath());
                        adjResult = adjResult.replace("\n", "");
                        int adjValue = Integer.parseInt(adjResult);
                        if (adjValue != 0)
                            fgFlag = false; // this is background process
                    }

                    // Evaluated as !fgFlag || (no launch intent && not a launcher). A launcher
                    // with adj 0 therefore passes even without a launch intent.
                    if (!fgFlag || packageManager.getLaunchIntentForPackage(pkg) == null && !isHomeApp(context, pkg)) {
                        continue;
                    }

                    int tmpScore = getOomScore(pid);
                    if (tmpScore < score) {
                        score = tmpScore;
                        ret = pkg;
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return ret;
    }

    /**
     * Uses the file <em>/proc/pid/cgroup</em> to determine whether the process is foreground
     * or background.
     * <p>If the <em>cpu</em> group of a <em>pid</em> is empty or ends with
     * <em>bg_non_interactive</em>, the process is treated as background. Otherwise the
     * <em>cpuacct</em> group, something like <em>/uid_10025/pid_6390</em>, has to end with the
     * pid and its second path segment gives the uid.</p>
     *
     * @param pid
     * @return equal to uid if the process is foreground. Otherwise <em>-1</em>.
     */
    private static int getCpuGroupUid(int pid) throws IOException {
        String file = String.format("/proc/%d/cgroup", pid);
        String content = readFileAsAscii(file);
        String[] lines = content.split("\n");
        String cpu4android = "";
        String cpu4linux = "";
        for (String text : lines) {
            String[] tokens = text.split(":");
            if (tokens != null && tokens.length > 2) {
                if (TextUtils.equals("cpu", tokens[1])) {
                    cpu4linux = tokens[2];
                } else if (TextUtils.equals("cpuacct", tokens[1])) {
                    cpu4android = tokens[2];
                }
            }
        }

        int uid = -1;
        if (TextUtils.isEmpty(cpu4linux) || cpu4linux.endsWith("bg_non_interactive")) {
            return uid;
        }

        if (TextUtils.isEmpty(cpu4android) || !cpu4android.endsWith(Integer.toString(pid))) {
            return uid;
        }

        // Splitting "/uid_10025/pid_6390" on "/" gives ["", "uid_10025", "pid_6390"], so the uid
        // is in tokens[1].
        String[] tokens = cpu4android.split("/");
        if (tokens != null && tokens.length > 1) {
            try {
                uid = Integer.parseInt(tokens[1].replace("uid_", ""));
            } catch (NumberFormatException e) {
                // just ignore
            }
        }

        return uid;
    }

    private static void ensureActivityManager(Context context) {
        if (activityManager == null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }
    }

    /**
     * The manager is taken from the application context so that the static field does not hold on
     * to the caller's context.
     */
    private static void ensurePackageManager(Context context) {
        if (packageManager == null) {
            packageManager = context.getApplicationContext().getPackageManager();
        }
    }

    private static boolean isAscii(int ch) {
        return ch >= 0 && ch <= 127;
    }
}
