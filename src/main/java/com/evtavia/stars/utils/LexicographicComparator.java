package com.evtavia.stars.utils;

import com.evtavia.stars.entities.Conversation;

import java.util.Comparator;

/**
 * Orders group conversations by name, ignoring case (as contacts are ordered).
 */
public class LexicographicComparator implements Comparator<Conversation> {
    @Override
    public int compare(Conversation a, Conversation b) {
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
