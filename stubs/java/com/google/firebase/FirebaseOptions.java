// Replacement of Firebase's com.google.firebase.FirebaseOptions for this build: the values that
// identify a Firebase project (application id, API key, database URL, project id, storage bucket),
// set through the Builder.
package com.google.firebase;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Holds the identifying values like the SDK class, but its only getters are for the database URL,
 * storage bucket and project id. There are no getters for the application id, API key or sender
 * id, and there is no fromResource.
 */
public final class FirebaseOptions {
    private final String apiKey;
    private final String applicationId;
    private final String databaseUrl;
    private final String gcmSenderId;
    private final String storageBucket;
    private final String projectId;

    FirebaseOptions(String applicationId, String apiKey, String databaseUrl, String gcmSenderId,
            String storageBucket, String projectId) {
        this.applicationId = applicationId;
        this.apiKey = apiKey;
        this.databaseUrl = databaseUrl;
        this.gcmSenderId = gcmSenderId;
        this.storageBucket = storageBucket;
        this.projectId = projectId;
    }

    @Nullable
    public String getDatabaseUrl() {
        return databaseUrl;
    }

    @Nullable
    public String getStorageBucket() {
        return storageBucket;
    }

    @Nullable
    public String getProjectId() {
        return projectId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FirebaseOptions)) {
            return false;
        }
        FirebaseOptions other = (FirebaseOptions) o;
        return Objects.equals(applicationId, other.applicationId) && Objects.equals(apiKey, other.apiKey)
                && Objects.equals(databaseUrl, other.databaseUrl) && Objects.equals(gcmSenderId, other.gcmSenderId)
                && Objects.equals(storageBucket, other.storageBucket) && Objects.equals(projectId, other.projectId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(applicationId, apiKey, databaseUrl, gcmSenderId, storageBucket, projectId);
    }

    @Override
    public String toString() {
        return "FirebaseOptions{applicationId=" + applicationId + ", databaseUrl=" + databaseUrl
                + ", projectId=" + projectId + ", storageBucket=" + storageBucket + "}";
    }

    /**
     * Unlike the SDK builder, it has no setters for the sender id or storage bucket, so build()
     * always passes null for both. Only the package-private constructor can set them.
     */
    public static final class Builder {
        private String apiKey;
        private String applicationId;
        private String databaseUrl;
        private String gcmSenderId;
        private String storageBucket;
        private String projectId;

        public Builder() {
        }

        @NonNull
        public Builder setApiKey(@NonNull String apiKey) {
            if (TextUtils.isEmpty(apiKey)) {
                throw new IllegalArgumentException("ApiKey must be set.");
            }
            this.apiKey = apiKey;
            return this;
        }

        @NonNull
        public Builder setApplicationId(@NonNull String applicationId) {
            if (TextUtils.isEmpty(applicationId)) {
                throw new IllegalArgumentException("ApplicationId must be set.");
            }
            this.applicationId = applicationId;
            return this;
        }

        @NonNull
        public Builder setDatabaseUrl(@Nullable String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        @NonNull
        public Builder setProjectId(@Nullable String projectId) {
            this.projectId = projectId;
            return this;
        }

        @NonNull
        public FirebaseOptions build() {
            if (TextUtils.isEmpty(applicationId)) {
                throw new IllegalStateException("ApplicationId must be set.");
            }
            return new FirebaseOptions(applicationId, apiKey, databaseUrl, gcmSenderId, storageBucket, projectId);
        }
    }
}
