package com.evtavia.stars.entities;

import java.io.Serializable;

/**
 * A help topic: its question and the name of the video that answers it.
 */
public class HelpModel implements Serializable {

    private final String question;
    private final String videoId;

    public HelpModel(String question, String videoId) {
        this.question = question;
        this.videoId = videoId;
    }

    public String getQuestion() {
        return question;
    }

    public String getVideoId() {
        return videoId;
    }
}
