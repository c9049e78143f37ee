// Stand-in for Firebase Storage's StorageMetadata, which no registry here serves: only the members the app calls.
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

/**
 * putFile here ignores this metadata, while Firebase stores it with the uploaded file.
 */
public final class StorageMetadata {
    private final String contentType;
    private final Map<String, String> customMetadata;

    private StorageMetadata(Builder builder) {
        this.contentType = builder.contentType;
        this.customMetadata = new HashMap<>(builder.customMetadata);
    }

    public static final class Builder {
        private String contentType;
        private final Map<String, String> customMetadata = new HashMap<>();

        public Builder() {
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setCustomMetadata(String key, String value) {
            customMetadata.put(key, value);
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(this);
        }
    }
}
