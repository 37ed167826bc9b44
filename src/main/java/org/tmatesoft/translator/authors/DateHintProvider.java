/*
 * Offers date strings as branch candidates, built from the commit times of the visited history.
 * getAnnotation wraps each commit time in a TimestampValue. In a DateRangeState, visitEntry sets
 * the start, visitChange sets the end, and visitLine sets the end and may also set the start.
 * findAuthors formats both ends with a day pattern and then a month pattern, and offers each
 * string on which the two ends agree as a DATE-weighted candidate. findStats grades confidence by
 * the length of the span.
 */
package org.tmatesoft.translator.authors;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.CommitInfo;
import org.tmatesoft.translator.graph.EntryKind;
import org.tmatesoft.translator.graph.Hint;
import org.tmatesoft.translator.graph.HintState;
import org.tmatesoft.translator.push.planner.BranchCandidate;
import org.tmatesoft.translator.push.planner.HintWeight;
import org.tmatesoft.translator.sync2.RepositoryLayout;

public class DateHintProvider implements AuthorResolver {

    private static final String DAY_FORMAT = "dd.MM.yyyy";
    private static final String MONTH_FORMAT = "MM.yyyy";

    /**
     * A day is 86,400,000 ms, and five days is 432,000,000 ms.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000;
    private static final long FIVE_DAYS_MILLIS = 5 * DAY_MILLIS;

    private final RepositoryLayout repository;

    public DateHintProvider(RepositoryLayout repository) {
        this.repository = repository;
    }

    @Override
    public EntryKind getKind() {
        return EntryKind.TIME;
    }

    @Override
    public Hint getAnnotation(CommitInfo commit, int revision) {
        return new TimestampValue(commit.getCommitTime());
    }

    @Override
    public HintState getRepository() {
        return new DateRangeState();
    }

    @Override
    public void visitEntry(HintState state, AuthorContribution change) {
        final Hint hint = change.getHint();

        // A step or entry without a hint leaves the range untouched.
        if (hint == null) {
            return;
        }

        // casual person cannot tell what the author meant by date in a merge commit

        if (change.getAncestors().size() <= 1 && change.getCount() <= 1) {
            final TimestampValue stamp = (TimestampValue) hint;
            final DateRangeState date = (DateRangeState) state;

            date.setStartTime(stamp.getTimestamp());
        }
    }

    @Override
    public void visitLine(HintState state, AuthorLine line) {
        final Hint entryHint = line.getAuthor();

        if (entryHint == null) {
            return;
        }

        final TimestampValue tv = (TimestampValue) entryHint;

        final DateRangeState dateState = (DateRangeState) state;
        // The first line sets the start only if no entry has set it already; -1 means unset.
        if (line.getLineNumber() == 1 && dateState.getStartTime() < 0) {
            dateState.setStartTime(tv.getTimestamp());
        }
        // Each line overwrites the end, so the end is the time of the last line visited.
        dateState.setEndTime(tv.getTimestamp());
    }

    @Override
    public void visitChange(HintState state, HistoryStep step) {
        final Hint hint = step.getHint();

        if (hint == null) {
            return;
        }

        // casual person cannot tell what the author meant by date in a merge commit

        if (step.getAncestors().size() <= 1 && step.getCount() <= 1) {
            final TimestampValue stamp = (TimestampValue) hint;
            final DateRangeState date = (DateRangeState) state;

            date.setEndTime(stamp.getTimestamp());
        }
    }

    @Override
    public List findAuthors(HintState state, HintLevel level) {
        final DateRangeState dates = (DateRangeState) state;

        // If either end was never set there is no range, so no candidates are offered.
        if (dates.getStartTime() < 0 || dates.getEndTime() < 0) {
            return Collections.emptyList();
        }

        // The stored times are in seconds; Date expects milliseconds.
        final Date from = new Date(dates.getStartTime() * 1000);
        final Date to = new Date(dates.getEndTime() * 1000);

        final List formats = getDateFormats();
        final List authors = new ArrayList(formats.size());

        for (String format : (List<String>) formats) {
            // SimpleDateFormat uses the default time zone, so whether two times fall on the same
            // day depends on that zone.
            final SimpleDateFormat sdf = new SimpleDateFormat(format);
            final String dateFrom = sdf.format(from);
            final String dateTo = sdf.format(to);
            // Two times on consecutive days of the same month give different day strings but the
            // same month string, so only the month string becomes a candidate. Times on one day
            // give both strings.
            if (dateFrom != null && dateFrom.equals(dateTo)) {
                final BranchCandidate hint = BranchCandidate.create(dateFrom, HintWeight.DATE, repository);
                // A null from BranchCandidate.create is skipped.
                if (hint != null) {
                    authors.add(hint);
                }
            }
        }

        return authors;
    }

    @Nullable
    @Override
    public HintLevel findStats(HintState state) {
        final DateRangeState dates = (DateRangeState) state;

        // timestamps are in seconds, the limits in milliseconds
        final long period = dates.getEndTime() - dates.getStartTime();
        // Both ends unset, or equal, give a period of 0 and so null. A span of 3,600 s is
        // 3,600,000 ms and gives HIGH. A span of 200,000 s is 200,000,000 ms and gives MEDIUM.
        // Anything over five days falls through to null.
        if (period <= 0) {
            return null;
        } else if (period * 1000 <= DAY_MILLIS) {
            return HintLevel.HIGH;
        } else if (period * 1000 <= FIVE_DAYS_MILLIS) {
            return HintLevel.MEDIUM;
        }

        return null;
    }

    private List getDateFormats() {
        // Day comes first, so when both strings match, the day candidate is added before the month
        // candidate.
        return Arrays.asList(DAY_FORMAT, MONTH_FORMAT);
    }
}
