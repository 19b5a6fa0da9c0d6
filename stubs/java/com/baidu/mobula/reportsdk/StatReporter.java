package com.baidu.mobula.reportsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the outside stats-report SDK, whose upload server cannot be had here. It keeps
 * every report it is given, in order, so a caller or test can read them back, and sends nothing.
 */
public class StatReporter {
    private static StatReporter instance;

    /** One report: its type, its payload text and its priority, as given. */
    public static class Report {
        public final String type;
        public final String payload;
        public final int priority;

        Report(String type, String payload, int priority) {
            this.type = type;
            this.payload = payload;
            this.priority = priority;
        }
    }

    private final List<Report> reports = new ArrayList<Report>();

    private StatReporter() {
    }

    public static synchronized StatReporter getInstance(Context context) {
        if (instance == null) {
            instance = new StatReporter();
        }
        return instance;
    }

    public void report(String type, String payload, int priority) {
        synchronized (reports) {
            reports.add(new Report(type, payload, priority));
        }
    }

    /**
     * A copy of the reports kept so far.
     */
    public List<Report> getReports() {
        synchronized (reports) {
            return new ArrayList<Report>(reports);
        }
    }
}
