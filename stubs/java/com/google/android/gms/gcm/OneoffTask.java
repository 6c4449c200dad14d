/*
 * Plain stand-in for Google Play services' OneoffTask (see GcmNetworkManager): the window, network and charging
 * conditions are taken and not enforced, as this stand-in has no scheduler.
 */
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask {

    final String serviceName;
    final String tag;
    final Bundle extras;

    private OneoffTask(Builder builder) {
        serviceName = builder.serviceName;
        tag = builder.tag;
        extras = builder.extras;
    }

    public static class Builder {
        private String serviceName;
        private String tag;
        private Bundle extras = new Bundle();

        public Builder setService(Class<? extends GcmTaskService> service) {
            serviceName = service.getName();
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetworkState) {
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Builds with no checks, whereas Play services throws IllegalArgumentException when the
         * service, tag or execution window is missing.
         */
        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
