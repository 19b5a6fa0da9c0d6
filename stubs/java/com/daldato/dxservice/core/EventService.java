package com.daldato.dxservice.core;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the outside event service client (dxservice), which uploads feed events to a
 * server that cannot be had here. It keeps the events it is given, in order, so a caller or test
 * can read them back; it sends nothing.
 */
public class EventService {
    private static EventService instance;

    private final List<StatsService.Event> events = new ArrayList<StatsService.Event>();

    private EventService() {
    }

    public static synchronized EventService getInstance(Context context) {
        if (instance == null) {
            instance = new EventService();
        }
        return instance;
    }

    public void report(String eventId, int priority, JSONObject data) {
        synchronized (events) {
            events.add(new StatsService.Event(eventId, priority, data));
        }
    }

    /**
     * A copy of the events kept so far.
     */
    public List<StatsService.Event> getEvents() {
        synchronized (events) {
            return new ArrayList<StatsService.Event>(events);
        }
    }
}
