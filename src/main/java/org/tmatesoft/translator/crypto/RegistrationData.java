package org.tmatesoft.translator.crypto;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.sync2.Direction;

/**
 * A registration: either a key read from a key file, or a trial registration the program builds
 * itself (setters, then build()). Values of a registration are read only once it is built.
 */
public class RegistrationData {

    private boolean built;
    private boolean trial;
    private boolean standalone;
    private boolean eap;
    private String keyId;
    private String owner;
    private String edition;
    private String repositoryId;
    private String branch;
    private String projectName;
    private String registeredBy;
    private String purchaseId;
    private String licensee;
    private String comment;
    private Direction direction;
    private LicenseVersion connectionMode;
    private LicenseVersion version;
    private Date firstSeen;
    private Date lastSeen;
    private Date startDate;
    private Date validFrom;
    private Date validUntil;
    private int maxThreads = -1;
    private int maxRevision = -1;
    private int limit = -1;
    private int repositoryLimit = -1;
    private int committerLimit = -1;
    private int upgradeLimit = -1;

    /**
     * Reads a registration key from a file. A key is valid only with its issuer's signature, and
     * no means to verify that signature are present, so no key file is accepted: a file that
     * cannot be read throws, any other file is judged not valid and yields null.
     */
    @Nullable
    public static RegistrationData fromFile(@NotNull File file) throws RegistrationException {
        final byte[] content;
        try {
            content = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new RegistrationException("Cannot read registration key file '" + file + "'.", e);
        }
        // Whatever the content, malformed or not, its signature cannot be verified here, so the
        // key is not valid.
        return null;
    }

    /**
     * Completes a registration built with the setters: it needs an owner and, unless it is a
     * trial, a key id.
     */
    @NotNull
    public RegistrationData build() throws RegistrationException {
        if (owner == null) {
            throw new RegistrationException("Registration has no owner.");
        }
        if (!trial && keyId == null) {
            throw new RegistrationException("Registration has no key id.");
        }
        if (trial && startDate == null) {
            startDate = new Date();
        }
        built = true;
        return this;
    }

    private void checkBuilt() throws RegistrationException {
        if (!built) {
            throw new RegistrationException("Registration is not complete.");
        }
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public boolean isTrial() {
        return trial;
    }

    public void setOwner(@Nullable String owner) {
        this.owner = owner;
    }

    @Nullable
    public String getOwner() {
        return owner;
    }

    public void setEdition(@Nullable String edition) {
        this.edition = edition;
    }

    @Nullable
    public String getEdition() {
        return edition;
    }

    public void setRepositoryId(@Nullable String repositoryId) {
        this.repositoryId = repositoryId;
    }

    @Nullable
    public String getRepositoryId() {
        return repositoryId;
    }

    /**
     * The key id under which the registration is stored in the repository settings.
     */
    @Nullable
    public String getKeyId() {
        return keyId;
    }

    /**
     * Same as getKeyId(): the registration settings keep the key id as their URL value.
     */
    @Nullable
    public String getUrl() {
        return keyId;
    }

    public boolean isStandalone() {
        return standalone;
    }

    @Nullable
    public String getBranch() {
        return branch;
    }

    @Nullable
    public Direction getDirection() {
        return direction;
    }

    /** Who registered: a contact address. */
    public void setRegisteredBy(@Nullable String registeredBy) {
        this.registeredBy = registeredBy;
    }

    /**
     * The purchase the registration comes from. It is not a key id: a registration that is not a
     * trial still needs a key id, which only a verified key file could give.
     */
    public void setPurchaseId(@Nullable String purchaseId) {
        this.purchaseId = purchaseId;
    }

    /** The date the registration expires. */
    public void setLastSeen(@Nullable Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    @Nullable
    public String getRegisteredBy() {
        return registeredBy;
    }

    @Nullable
    public String getPurchaseId() {
        return purchaseId;
    }

    @Nullable
    public LicenseVersion getConnectionMode() throws RegistrationException {
        checkBuilt();
        return connectionMode;
    }

    @Nullable
    public Date getFirstSeen() throws RegistrationException {
        checkBuilt();
        return firstSeen;
    }

    @Nullable
    public Date getLastSeen() throws RegistrationException {
        checkBuilt();
        return lastSeen;
    }

    @Nullable
    public String getRevisionFor() throws RegistrationException {
        checkBuilt();
        return repositoryId;
    }

    @Nullable
    public String getRevision() throws RegistrationException {
        return getRevisionFor();
    }

    @Nullable
    public String getProjectName() throws RegistrationException {
        checkBuilt();
        return projectName;
    }

    public int getMaxThreads() throws RegistrationException {
        checkBuilt();
        return maxThreads;
    }

    @Nullable
    public Date getStartDate() throws RegistrationException {
        checkBuilt();
        return startDate;
    }

    public int getMaxRevision() throws RegistrationException {
        checkBuilt();
        return maxRevision;
    }

    public int getLimit() throws RegistrationException {
        checkBuilt();
        return limit;
    }

    @Nullable
    public String getUuid() throws RegistrationException {
        checkBuilt();
        return keyId;
    }

    @Nullable
    public String getLicensee() throws RegistrationException {
        checkBuilt();
        return licensee;
    }

    public int getRepositoryLimit() throws RegistrationException {
        checkBuilt();
        return repositoryLimit;
    }

    public boolean isEap() throws RegistrationException {
        checkBuilt();
        return eap;
    }

    @Nullable
    public Date getValidFrom() throws RegistrationException {
        checkBuilt();
        return validFrom;
    }

    @Nullable
    public Date getValidUntil() throws RegistrationException {
        checkBuilt();
        return validUntil;
    }

    @Nullable
    public String getComment() throws RegistrationException {
        checkBuilt();
        return comment;
    }

    @Nullable
    public LicenseVersion getVersion() throws RegistrationException {
        checkBuilt();
        return version;
    }

    public int getCommitterLimit() throws RegistrationException {
        checkBuilt();
        return committerLimit;
    }

    public int getUpgradeLimit() throws RegistrationException {
        checkBuilt();
        return upgradeLimit;
    }
}
