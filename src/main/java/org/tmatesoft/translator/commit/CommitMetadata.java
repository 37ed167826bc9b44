/*
 * Describes a commit for reporting: its target in a layout, its author via a SearchOrder, and its
 * date.
 */
package org.tmatesoft.translator.commit;

import com.bridge.core.lib.translation.SearchOrder;

import java.util.Date;

import org.tmatesoft.translator.sync2.RepositoryLayout;

public interface CommitMetadata {
    String describeTarget(RepositoryLayout layout);

    String describeAuthor(SearchOrder authors);

    Date getDate();
}
