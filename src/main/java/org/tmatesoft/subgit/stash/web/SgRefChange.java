package org.tmatesoft.subgit.stash.web;

import com.bridge.core.lib.model.SkipRecord;
import com.atlassian.stash.repository.RefChange;
import com.atlassian.stash.repository.RefChangeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import org.tmatesoft.translator.hook.RefUpdate2;

public class SgRefChange implements RefChange {

    private final String refId;
    private final String fromHash;
    private final String toHash;
    private final RefChangeType type;

    /**
     * The raw list must hold only RefUpdate2 elements. The unchecked cast lets any other element fail with
     * ClassCastException inside the loop. Output keeps the input order.
     */
    public static Collection toRefChanges(List refs) {
        Collection result = new ArrayList(refs.size());
        for (RefUpdate2 ref : (List<RefUpdate2>)refs) {
            result.add(toRefChange(ref));
        }
        return result;
    }

    public static RefChange toRefChange(RefUpdate2 ref) {
        return new SgRefChange(ref.getRef().asString(), ref.getOldId().toString(), ref.getNewId().toString(), getRefChangeType(ref));
    }

    /**
     * The target hash is checked against the zero id first. If both hashes equal it, the result is
     * DELETE rather than ADD.
     */
    public static RefChangeType getRefChangeType(RefUpdate2 ref) {
        if (SkipRecord.zero().equals(ref.getNewId())) {
            return RefChangeType.DELETE;
        }
        if (SkipRecord.zero().equals(ref.getOldId())) {
            return RefChangeType.ADD;
        }
        return RefChangeType.UPDATE;
    }

    public SgRefChange(String refId, String fromHash, String toHash, RefChangeType type) {
        this.refId = refId;
        this.fromHash = fromHash;
        this.toHash = toHash;
        this.type = type;
    }

    @Override
    @Nonnull
    public String getRefId() {
        return refId;
    }

    @Nonnull
    @Override
    public String getFromHash() {
        return fromHash;
    }

    @Nonnull
    @Override
    public String getToHash() {
        return toHash;
    }

    @Nonnull
    public RefChangeType getType() {
        return type;
    }
}
