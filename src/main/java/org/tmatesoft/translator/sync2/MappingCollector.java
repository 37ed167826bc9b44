/*
 * Builds a ref index that pairs each Git ref's target commit with the layout entry its name maps
 * to. buildIndex walks the context's ref names once and drops a ref if its name is reserved, if
 * the layout's reverse mapping places it under no root, if that root has no layout entry, if the
 * ref resolves to nothing, or if its target cannot be opened or is not a commit. Each ref that
 * passes goes into a RefIndexBuilder, whose built index is returned.
 */
package org.tmatesoft.translator.sync2;

import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.model.SkipRecord;
import com.bridge.core.lib.translation.EditorContext;
import com.bridge.core.lib.translation.TranslationContext;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.eclipse.jgit.lib.ObjectLoader;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.IndexProvider;
import org.tmatesoft.translator.graph.RefIndex;
import org.tmatesoft.translator.graph.RefIndexBuilder;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.log.AppLogger;

public class MappingCollector implements IndexProvider {

  /**
   * Names left out of every index. Both the bare form and the refs/heads/ form are listed, so
   * either spelling of these names is skipped.
   */
  public static final Set RESERVED_REFS = new HashSet() {

    {
      add("HEAD");
      add("refs/heads/HEAD");
      add("FETCH_HEAD");
      add("refs/heads/FETCH_HEAD");
      add("MERGE_HEAD");
      add("refs/heads/MERGE_HEAD");
    }
  };

  @NotNull
  private final RepositoryLayout layout;

  public MappingCollector(@NotNull RepositoryLayout layout) {
    this.layout = layout;
  }

  @SneakyThrows
  public RefIndex buildIndex(TranslationContext context) {
    ObjectDatabase repository = context.getRepository().getObjectDatabase();
    RefIndexBuilder refIndexBuilder = new RefIndexBuilder();

    // The reverse mapping turns a Git ref into the root it belongs to. findEntryByName then looks
    // up that root's path among the layout's entries.
    EditorContext editorContext = layout.getReverseMapping();
    Iterator iterator = context.getRefNames().iterator();
    do {
      if (!iterator.hasNext()) {
        break;
      }
      GitRef gitRef = (GitRef) iterator.next();

      if (RESERVED_REFS.contains(gitRef.getName())) {
        continue;
      }

      RootInfo root = editorContext.findRoot(gitRef);
      if (root == null) {
        continue;
      }
      RefName refName = layout.findEntryByName(root.getPath());
      if (refName == null) {
        continue;
      }
      SkipRecord oid = context.resolveRef(gitRef);
      if (oid == null) {
        continue;
      }
      // Stays -1 when opening fails, so the type check below also drops an unreadable object once
      // the failure has been logged.
      int type = -1;
      try {
        ObjectLoader loader = repository.open(oid.getId());
        type = loader.getType();
      } catch (IOException e) {
        AppLogger.getLogger().info(e, "'%s' ref, mapped to '%s', resolved to '%s': ignored, failed to open object", gitRef, refName, oid);
      }
      // Only commit objects are indexed; a ref whose object is a tree, blob or tag object is
      // skipped.
      if (type != Constants.OBJ_COMMIT) {
        continue;
      }

      refIndexBuilder.add(refName, oid);
    } while (true);

    return refIndexBuilder.build();
  }
}
