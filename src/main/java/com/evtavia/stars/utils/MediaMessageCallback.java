package com.evtavia.stars.utils;

import com.evtavia.stars.entities.MediaEntity;

import java.util.ArrayList;

/**
 * Receives a page of a conversation's media history; empty when the request failed.
 */
public interface MediaMessageCallback {
    void OnMediaMessageRetrieved(ArrayList<MediaEntity> entities);
}
