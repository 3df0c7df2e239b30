package com.weldenor.gdserver.rest.model;

import java.util.Map;

/**
 * Registration states by device MAC, read from JSON.
 */
public class RegisteredBatch {

    private Map<String, Boolean> batch;

    public Map<String, Boolean> getBatch() {
        return batch;
    }
}
