// Stand-in for Firebase's FirebaseOptions (com.google.firebase), written from this app's callers.
package com.google.firebase;

/**
 * The settings of one Firebase app. Only the database url is needed: the application id and API
 * key are for the real services, and storage references name their bucket in their gs:// url.
 */
public final class FirebaseOptions {

    private final String databaseUrl;

    private FirebaseOptions(String databaseUrl) {
        this.databaseUrl = databaseUrl;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public static final class Builder {
        private String databaseUrl;

        public Builder() {
        }

        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Builder setApiKey(String apiKey) {
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        public Builder setStorageBucket(String storageBucket) {
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(databaseUrl);
        }
    }
}
