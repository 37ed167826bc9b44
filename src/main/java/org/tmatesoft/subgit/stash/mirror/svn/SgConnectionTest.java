/*
 * Immutable result of a connection check, made only through the nested Builder: set either access
 * flag and the error message, then build() copies them into a new instance whose getters return
 * them unchanged. A builder whose setters were never called gives false for both flags and a null
 * message, which is why getErrorMessage may return null.
 */
package org.tmatesoft.subgit.stash.mirror.svn;

import org.jetbrains.annotations.Nullable;

/**
 * Result of a connection test to a Subversion repository: read access, write access and the
 * error met, if any.
 */
public class SgConnectionTest {

    private final boolean readAccess;
    private final boolean writeAccess;
    private final String errorMessage;

    /**
     * Copies the builder's values at this moment, so later setter calls on the same builder do not
     * change an instance already built.
     */
    private SgConnectionTest(Builder builder) {
        this.readAccess = builder.readAccess;
        this.writeAccess = builder.writeAccess;
        this.errorMessage = builder.errorMessage;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isReadAccess() {
        return readAccess;
    }

    public boolean isWriteAccess() {
        return writeAccess;
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Builder of {@link SgConnectionTest}; both access flags start false.
     */
    public static class Builder {
        private boolean readAccess;
        private boolean writeAccess;
        private String errorMessage;

        public Builder setIsReadAccess(boolean readAccess) {
            this.readAccess = readAccess;
            return this;
        }

        public Builder setIsWriteAccess(boolean writeAccess) {
            this.writeAccess = writeAccess;
            return this;
        }

        public Builder setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        /**
         * Each call makes a new instance from the current values, so one builder can produce
         * several results.
         */
        public SgConnectionTest build() {
            return new SgConnectionTest(this);
        }
    }
}
