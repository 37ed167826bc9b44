// Stand-in for the host API's ServiceUserCreateRequest: the details of a service account to create.
package com.atlassian.stash.user;

public class ServiceUserCreateRequest {
    private final String name;
    private final String displayName;
    private final String label;
    private final String emailAddress;
    private final boolean active;

    private ServiceUserCreateRequest(Builder builder) {
        this.name = builder.name;
        this.displayName = builder.displayName;
        this.label = builder.label;
        this.emailAddress = builder.emailAddress;
        this.active = builder.active;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLabel() {
        return label;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public boolean isActive() {
        return active;
    }

    public static class Builder {
        private String name;
        private String displayName;
        private String label;
        private String emailAddress;
        private boolean active = true;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder emailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
            return this;
        }

        public Builder active(boolean active) {
            this.active = active;
            return this;
        }

        public ServiceUserCreateRequest build() {
            return new ServiceUserCreateRequest(this);
        }
    }
}
