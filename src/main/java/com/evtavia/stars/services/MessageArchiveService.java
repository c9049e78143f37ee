package com.evtavia.stars.services;

/**
 * Server-side message archive; conversation lookups take an optional query for it.
 */
public class MessageArchiveService {

    public static class Query {
    }
}
