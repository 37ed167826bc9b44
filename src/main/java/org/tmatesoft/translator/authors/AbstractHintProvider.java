/*
 * Builds author candidates by counting hint keys in a HintCounter and keeping the keys that reach
 * a share set by the subclass. getAnnotation delegates to createHintKey. The three visit methods
 * feed the counter that getRepository creates. findStats reports UNIQUE or LOW from the number of
 * distinct keys, and findAuthors resolves every key whose share of the total reaches getThreshold.
 * Every method that takes a state casts it to HintCounter, so it must be a state this provider
 * created.
 */
package org.tmatesoft.translator.authors;

import com.shared.git.core.util.ResultUnwrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.graph.CommitInfo;
import org.tmatesoft.translator.graph.EntryKind;
import org.tmatesoft.translator.graph.Hint;
import org.tmatesoft.translator.graph.HintState;
import org.tmatesoft.translator.sync2.RepositoryLayout;

public abstract class AbstractHintProvider implements AuthorResolver {

    private final RepositoryLayout repository;

    public AbstractHintProvider(RepositoryLayout repository) {
        this.repository = repository;
    }

    @Override
    public abstract EntryKind getKind();

    public abstract HintKey createHintKey(CommitInfo commit, int revision);

    @Override
    public HintState getRepository() {
        // Each call returns an empty counter tagged with getKind, which is the kind that findStats
        // and collectByFraction check for.
        return new HintCounter(getKind());
    }

    @Override
    public void visitEntry(HintState state, AuthorContribution change) {
        final Hint hint = change.getHint();

        // casual person cannot tell what the author meant in a merge commit

        if (change.getAncestors().size() <= 1 && change.getCount() <= 1) {
            final HintCounter date = (HintCounter) state;

            // An entry without a hint still raises the total, which lowers the share of every key.
            if (hint == null) {
                date.recordTotalOnly();
            } else {
                date.recordHint((HintKey) hint);
            }
        }
    }

    @Override
    public void visitLine(HintState state, AuthorLine line) {
        final Hint entryHint = line.getAuthor();

        // Lines are counted with no merge or count filter, unlike entries and steps.
        final HintCounter counter = (HintCounter) state;

        if (entryHint == null) {
            counter.recordTotalOnly();
        } else {
            counter.recordHint((HintKey) entryHint);
        }
    }

    @Override
    public void visitChange(HintState state, HistoryStep step) {
        final Hint hint = step.getHint();

        final HintCounter counter = (HintCounter) state;

        // casual person cannot tell what the author meant in a merge commit

        if (step.getAncestors().size() <= 1 && step.getCount() <= 1 && !step.isIgnored()) {
            if (hint == null) {
                counter.recordTotalOnly();
            } else {
                counter.recordHint((HintKey) hint);
            }
        }
    }

    @Override
    public List findAuthors(HintState state, HintLevel level) {
        // The share needed comes from getThreshold alone.
        return collectByFraction(state, getThreshold());
    }

    protected abstract float getThreshold();

    protected abstract boolean isEnabled();

    @Override
    public HintLevel findStats(HintState state) {
        if (!isEnabled()) {
            return null;
        }

        ResultUnwrapper.check(getKind() == state.getKind());

        final HintCounter counter = (HintCounter) state;

        // Keys {A:3} give UNIQUE, while {A:3, B:1} or an empty map give LOW.
        return (counter.getKeyCounts().size() == 1) ? HintLevel.UNIQUE : HintLevel.LOW;
    }

    private List collectByFraction(HintState state, float fraction) {
        ResultUnwrapper.check(getKind() == state.getKind());

        final HintCounter counter = (HintCounter) state;
        // recordHint raises the total before it stores a key, so any key present means total is at
        // least 1 and the division below never divides by zero.
        final int total = counter.getTotalCount();

        final List authors = new ArrayList(4);
        for (Map.Entry entry : (Set<Map.Entry>) counter.getKeyCounts().entrySet()) {
            final HintKey key = (HintKey) entry.getKey();

            // With total 10, a key counted 6 times, and a threshold of 0.5, the share is 0.6, so
            // the key is kept. Several keys can pass a low threshold, and each adds its resolved
            // entries.
            if ((key != null) && (((Integer) entry.getValue()) / (float) total >= fraction)) {
                authors.addAll(key.resolveEntries(getRepository2()));
            }
        }

        return authors;
    }

    protected RepositoryLayout getRepository2() {
        return repository;
    }

    @Override
    public Hint getAnnotation(CommitInfo commit, int revision) {
        return createHintKey(commit, revision);
    }
}
