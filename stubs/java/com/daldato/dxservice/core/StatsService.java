package com.daldato.dxservice.core;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the outside stats service client (dxservice), which uploads events to a server
 * that cannot be had here. It keeps the events it is given, in order, and whether it is started,
 * so a caller or test can read them back; it sends nothing.
 */
public class StatsService {
    private static StatsService instance;

    /** One event: its type, priority and data, as given. */
    public static class Event {
        public final String type;
        public final int priority;
        public final JSONObject data;

        public Event(String type, int priority, JSONObject data) {
            this.type = type;
            this.priority = priority;
            this.data = data;
        }
    }

    private final List<Event> events = new ArrayList<Event>();
    private boolean started;

    private StatsService() {
    }

    public static synchronized StatsService getInstance(Context context) {
        if (instance == null) {
            instance = new StatsService();
        }
        return instance;
    }

    public void init() {
    }

    public void reportEvent(String type, int priority, JSONObject data) {
        synchronized (events) {
            events.add(new Event(type, priority, data));
        }
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * A copy of the events kept so far.
     */
    public List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<Event>(events);
        }
    }
}
