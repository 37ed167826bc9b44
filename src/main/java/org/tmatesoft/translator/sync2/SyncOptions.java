package org.tmatesoft.translator.sync2;

import com.translation.engine.core.model.CharsetMode;
import com.translation.engine.core.model.DateOptions;
import com.translation.engine.core.model.NodeOptions;

import org.jetbrains.annotations.NotNull;

/**
 * What a Git-to-SVN commit records besides the revision itself. The defaults record everything,
 * leave repository hooks off and base each commit on the latest revision.
 */
public class SyncOptions {

    private boolean createNodes = true;
    private boolean addMappings = true;
    private boolean setRevisionMapping = true;
    private boolean setRevisionProperty = true;
    private boolean setCreationDate = true;
    private boolean setLogMessage = true;
    private boolean setDate = true;
    private boolean readHooksEnabled;
    private boolean writeHooksEnabled;
    private int revisionLimit = 1;
    @NotNull
    private DateOptions dateOptions = DateOptions.DEFAULT;
    @NotNull
    private CharsetMode charsetMode = CharsetMode.DEFAULT;
    @NotNull
    private NodeOptions nodeOptions = NodeOptions.DEFAULT;
    @NotNull
    private MetadataSource revisionMode = MetadataSource.LATEST_REVISION;

    /**
     * Whether the SVN location of each new commit is stored.
     */
    public boolean allowCreateNodes() {
        return createNodes;
    }

    public boolean shouldAddMappings() {
        return addMappings;
    }

    /**
     * Whether the refs that mirror SVN branches move with each commit.
     */
    public boolean shouldSetRevisionMapping() {
        return setRevisionMapping;
    }

    public boolean shouldSetRevisionProperty() {
        return setRevisionProperty;
    }

    /**
     * Whether an empty repository gets the date of the first commit as its creation date.
     */
    public boolean shouldSetCreationDate() {
        return setCreationDate;
    }

    public boolean shouldSetLogMessage() {
        return setLogMessage;
    }

    public boolean shouldSetDate() {
        return setDate;
    }

    public boolean isReadHooksEnabled() {
        return readHooksEnabled;
    }

    public boolean isWriteHooksEnabled() {
        return writeHooksEnabled;
    }

    public int getRevisionLimit() {
        return revisionLimit;
    }

    @NotNull
    public DateOptions getDateOptions() {
        return dateOptions;
    }

    @NotNull
    public CharsetMode getCharsetMode() {
        return charsetMode;
    }

    @NotNull
    public NodeOptions getNodeOptions() {
        return nodeOptions;
    }

    @NotNull
    public MetadataSource getRevisionMode() {
        return revisionMode;
    }

    public SyncOptions setHooksEnabled(boolean read, boolean write) {
        this.readHooksEnabled = read;
        this.writeHooksEnabled = write;
        return this;
    }

    public SyncOptions setRevisionMode(@NotNull MetadataSource revisionMode) {
        this.revisionMode = revisionMode;
        return this;
    }

    public SyncOptions setSetDate(boolean setDate) {
        this.setDate = setDate;
        return this;
    }
}
