// Replacement of Firebase's com.google.firebase.FirebaseOptions for this build: the values that
// identify a Firebase project (application id, API key, database URL, project id, storage bucket),
// set through the Builder or read from the google-services string resources.
package com.google.firebase;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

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

    /**
     * Reads the string resources that the google-services plugin generates; null when the
     * application id is not among them.
     */
    @Nullable
    public static FirebaseOptions fromResource(@NonNull Context context) {
        String applicationId = resourceString(context, "google_app_id");
        if (TextUtils.isEmpty(applicationId)) {
            return null;
        }
        return new FirebaseOptions(applicationId,
                resourceString(context, "google_api_key"),
                resourceString(context, "firebase_database_url"),
                resourceString(context, "gcm_defaultSenderId"),
                resourceString(context, "google_storage_bucket"),
                resourceString(context, "project_id"));
    }

    private static String resourceString(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : resources.getString(id);
    }

    @NonNull
    public String getApiKey() {
        return apiKey;
    }

    @NonNull
    public String getApplicationId() {
        return applicationId;
    }

    @Nullable
    public String getDatabaseUrl() {
        return databaseUrl;
    }

    @Nullable
    public String getGcmSenderId() {
        return gcmSenderId;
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

    public static final class Builder {
        private String apiKey;
        private String applicationId;
        private String databaseUrl;
        private String gcmSenderId;
        private String storageBucket;
        private String projectId;

        public Builder() {
        }

        public Builder(@NonNull FirebaseOptions options) {
            applicationId = options.applicationId;
            apiKey = options.apiKey;
            databaseUrl = options.databaseUrl;
            gcmSenderId = options.gcmSenderId;
            storageBucket = options.storageBucket;
            projectId = options.projectId;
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
        public Builder setGcmSenderId(@Nullable String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        @NonNull
        public Builder setStorageBucket(@Nullable String storageBucket) {
            this.storageBucket = storageBucket;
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
