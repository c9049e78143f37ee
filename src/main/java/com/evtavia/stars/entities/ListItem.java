package com.evtavia.stars.entities;

/**
 * An entry of a contact or bookmark list, ordered by display name.
 */
public interface ListItem extends Comparable<ListItem> {

    String getDisplayName();
}
