/*
 * Declares the operations of a per-kind author resolver. It builds a nullable hint for a commit,
 * exposes a HintState, and accepts entry, line and history-step visits against a state. Afterwards
 * it reports an author list relative to a previous level, and a nullable level of its own.
 */
package org.tmatesoft.translator.authors;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.CommitInfo;
import org.tmatesoft.translator.graph.EntryKind;
import org.tmatesoft.translator.graph.Hint;
import org.tmatesoft.translator.graph.HintState;

public interface AuthorResolver {

    public EntryKind getKind();

    @Nullable
    public Hint getAnnotation(CommitInfo commit, int expected);

    public HintState getRepository();

    public void visitEntry(HintState state, AuthorContribution contribution);

    public void visitLine(HintState state, AuthorLine line);

    public void visitChange(HintState state, HistoryStep change);

    public List findAuthors(HintState state, HintLevel last);

    @Nullable
    public HintLevel findStats(HintState state);

}
