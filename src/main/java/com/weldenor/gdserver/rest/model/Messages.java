package com.weldenor.gdserver.rest.model;

import java.util.List;

/**
 * A batch of messages posted to the app server.
 */
public class Messages {

    private List<Message> messages;

    public Messages(List<Message> messages) {
        this.messages = messages;
    }

    public List<Message> getMessages() {
        return messages;
    }
}
