package com.assaabloy.mobilekeys.api.internal.statistics;

import java.util.HashSet;
import java.util.Set;

/** The names of the events that may be tracked, as the statistics server sends them ({"events": [...]}). */
public class ValidEventFilter {
    private Set<String> events;

    public ValidEventFilter() {
        this(new HashSet<>());
    }

    public ValidEventFilter(Set<String> events) {
        this.events = events;
    }

    public Set<String> getEvents() {
        return events == null ? new HashSet<>() : events;
    }
}
