/*
 * Exception reporting rejected non-fast-forward ref updates, with a message built from the ref
 * changes and the repository layout. The constructor turns the change map into RefUpdate2 entries
 * twice: once for the message and once for the stored list, because the message must be ready
 * before the superclass constructor runs. When the layout has bindings with an empty or "." path,
 * the message lists them first as the cause; otherwise it lists only the rejected updates.
 */
package org.tmatesoft.translator.sync2;

import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.model.SkipRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.graph.RefDiff;
import org.tmatesoft.translator.graph.RefChange;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.hook.RefUpdate2;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorMessageException;

public class NonFastForwardException extends TranslatorMessageException {

  private final RepositoryLayout layout;
  private final List entries;

  public NonFastForwardException(RepositoryLayout layout, RefDiff changeSet) {
    super(buildMessage(layout, toEntries(changeSet.getChanges())));
    this.layout = layout;
    this.entries = toEntries(changeSet.getChanges());
  }

  /**
   * Keys are RefName values and values are RefChange values. Entries are produced in the map's own
   * iteration order.
   */
  private static List toEntries(Map map) {
    List list = new ArrayList();

    for (Object aMap1 : map.entrySet()) {
      Map.Entry entry = (Map.Entry) aMap1;
      SkipRecord oldValue = ((RefChange) entry.getValue()).getOldId();
      // A missing old id (a created ref) or a missing new id (a deleted ref) becomes an empty
      // record, so every RefUpdate2 gets two ids.
      if (oldValue == null) {
        oldValue = SkipRecord.empty();
      }
      SkipRecord newValue = ((RefChange) entry.getValue()).getNewId();
      if (newValue == null) {
        newValue = SkipRecord.empty();
      }
      list.add(new RefUpdate2(((RefName) entry.getKey()).getName(), oldValue, newValue));
    }

    return list;
  }

  public RepositoryLayout getLayout() {
    return layout;
  }

  public List getEntries() {
    return entries;
  }

  private static String buildMessage(RepositoryLayout layout, List entries) {
    String message;
    List emptyBindings = findRootLayouts(layout);

    StringBuilder sb = new StringBuilder();
    // Any empty binding switches the message to the longer form, which names the layout bindings
    // before the rejected updates.
    if (!emptyBindings.isEmpty()) {
      sb.append("Repository layout has an option with empty SVN part:");
      sb.append("\n");

      for (Object emptyBinding : emptyBindings) {
        RootInfo binding = (RootInfo) emptyBinding;
        sb.append("\n").append("  ").append(binding);
      }
      sb.append("\n");
      sb.append("\n").append("As result ").append(ProductVersion.getInstance().getReadableName()).append(" has to reject the following non-fast-forward updates:");
      sb.append("\n");

      for (Object entry1 : entries) {
        RefUpdate2 entry = (RefUpdate2) entry1;
        sb.append("\n").append("  ").append(entry.toLine());
      }
    } else {
      // Without such bindings, the message is a header followed by one indented line per update,
      // in entry order.
      sb.append("The following non-fast-forward updates are rejected:");
      sb.append("\n");

      for (Object entry1 : entries) {
        RefUpdate2 entry = (RefUpdate2) entry1;
        sb.append("\n").append("  ").append(entry.toLine());
      }
    }
    message = sb.toString();
    return message;
  }

  @NotNull
  private static List findRootLayouts(RepositoryLayout layout) {
    List emptyBoundFolders = new ArrayList();
    List bindings = layout.getAllBindings();

    for (Object binding : bindings) {
      RootInfo boundFolder = (RootInfo) binding;
      String path = boundFolder.getPath();
      // A binding counts as empty when its path is the empty string or "."; any other path is
      // ignored here.
      if ("".equals(path) || ".".equals(path)) {
        emptyBoundFolders.add(boundFolder);
      }
    }
    return emptyBoundFolders;
  }
}
