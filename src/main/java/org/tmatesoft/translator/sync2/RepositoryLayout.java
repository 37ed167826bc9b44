/*
 * Describes how SVN paths in one repository map onto Git refs: a trunk-style fetch binding, lists
 * of branch and tag patterns, an optional shelf binding, and branch and tag exclusions. The
 * constructor turns these into two EditorContext objects: a forward mapping over the refs as
 * configured, and a reverse mapping over the same paths re-bound under SVN_ROOT_REF_PREFIX plus
 * the base path. Translation methods go through the path name: a ref is found in one mapping, its
 * path is looked up in the other, and that binding's ref is returned. Fields are final and both
 * mappings are built once in the constructor, so every lookup reads the bindings as they were at
 * construction.
 */
package org.tmatesoft.translator.sync2;

import com.shared.git.core.util.ResultUnwrapper;
import com.bridge.core.lib.translation.EditorContext;
import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.model.GitRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.translator.util.CompareUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.graph.RefType;

public class RepositoryLayout {

  
  /**
   * Namespace for the internal refs that the reverse mapping binds each SVN path to;
   * resolveBinding puts the base path after it.
   */
  public static final String SVN_ROOT_REF_PREFIX = "refs/svn/root/";
  
  /**
   * Default bindings used by create: trunk goes to the master branch, and branches, shelves and
   * tags each map a wildcard path to a wildcard ref.
   */
  public static final RootInfo trunkBinding;
  public static final RootInfo branchesPattern;
  public static final RootInfo shelvesPattern;
  public static final RootInfo tagsPattern;

  static {
    trunkBinding = new RootInfo("trunk", "refs/heads/master");
    branchesPattern = new RootInfo("branches/*", "refs/heads/*");
    shelvesPattern = new RootInfo("shelves/*", "refs/shelves/*");
    tagsPattern = new RootInfo("tags/*", "refs/tags/*");
  }

  /**
   * Builds the standard trunk/branches/shelves/tags layout under the given base path with nothing
   * excluded; a null base path is stored as empty.
   */
  public static RepositoryLayout create(@Nullable String basePath) {
    return new RepositoryLayout(basePath, trunkBinding,
        Collections.singletonList(branchesPattern),
        shelvesPattern,
        Collections.singletonList(tagsPattern),
        Collections.<String>emptyList(),
        Collections.<String>emptyList());
  }

  /**
   * Standard layout rooted at '/', whose internal refs resolve to names such as
   * refs/svn/root/trunk.
   */
  public static final RepositoryLayout defaultLayout = create("/");

  /**
   * Never null, because the constructor turns null into the empty string; resolveBinding and
   * resolvePath both drop one leading slash from it.
   */
  @NotNull
  private final String basePath;
  @NotNull
  private final RootInfo fetchBinding;
  @NotNull
  private final List<RootInfo> branchesBindings;
  /**
   * Null when the layout has no shelves; each reader checks for null, and toString prints it as
   * is.
   */
  @Nullable
  private final RootInfo shelvesBinding;
  @NotNull
  private final List<RootInfo> tagsBindings;
  @NotNull
  private final List<String> excludedBranches;
  @NotNull
  private final List<String> excludedTags;
  /**
   * Built from the bindings as configured; used to resolve Git refs and SVN path names.
   */
  @NotNull
  private final EditorContext forwardMapping;
  /**
   * Built from the same paths bound under SVN_ROOT_REF_PREFIX; used for internal refs.
   */
  @NotNull
  private final EditorContext reverseMapping;

  public RepositoryLayout(
      @Nullable String basePath,
      @NotNull RootInfo fetchBinding,
      @NotNull List<RootInfo> branchesBindings,
      @Nullable RootInfo shelvesBinding,
      @NotNull List<RootInfo> tagsBindings,
      @NotNull List<String> excludedBranches,
      @NotNull List<String> excludedTags) {
    this.basePath = basePath != null ? basePath : "";
    this.fetchBinding = fetchBinding;
    this.branchesBindings = branchesBindings;
    this.shelvesBinding = shelvesBinding;
    this.tagsBindings = tagsBindings;
    this.excludedBranches = excludedBranches;
    this.excludedTags = excludedTags;
    // These two calls must stay after the assignments above, because both read the bindings, the
    // exclusions and basePath.
    this.forwardMapping = buildMapping();
    this.reverseMapping = buildReverseMapping();
  }

  @NotNull
  public EditorContext buildMapping() {
    // EditorContext takes one target binding, one second binding and a list of the rest, so the
    // combined list is split by position rather than by kind.
    RootInfo targetBranch = null;
    RootInfo notBranch = null;
    List<RootInfo> excludes = null;
    List<RootInfo> bindings = new ArrayList<RootInfo>();
    bindings.addAll(branchesBindings);
    bindings.addAll(tagsBindings);
    if (shelvesBinding != null) {
      bindings.add(shelvesBinding);
    }

    if (bindings.size() > 0) {
      targetBranch = bindings.get(0);
    }
    if (bindings.size() > 1) {
      notBranch = bindings.get(1);
    }
    if (bindings.size() > 2) {
      excludes = bindings.subList(2, bindings.size());
    }
    // Excluded branch and tag names are passed as one list, with branches first.
    List<String> excludeBranchesAndTags = new ArrayList<String>();
    excludeBranchesAndTags.addAll(getExcludedBranches());
    excludeBranchesAndTags.addAll(getExcludedTags());
    return new EditorContext(
        fetchBinding,
        targetBranch,
        notBranch,
        excludes,
        excludeBranchesAndTags);
  }

  // Same as buildMapping, but on the bindings resolved under SVN_ROOT_REF_PREFIX.
  @NotNull
  public EditorContext buildReverseMapping() {
    RootInfo targetBranch = null;
    RootInfo notBranch = null;
    List<RootInfo> excludes = null;
    // Unlike buildMapping, slots follow kind: the first branch ref is the target and the first tag
    // ref takes the second slot. The remaining branch refs, the shelf and the remaining tag refs
    // go to excludes, which is never null here.
    RootInfo fetchRef = getFetchRef();
    List<RootInfo> branchBindings = getBranchRefs();
    RootInfo shelfBinding = getShelfRef();
    List<RootInfo> tageBindings = getTagRefs();

    excludes = new ArrayList<RootInfo>();
    if (branchBindings.size() > 0) {
      targetBranch = branchBindings.get(0);
      excludes.addAll(branchBindings.subList(1, branchBindings.size()));
    }
    if (shelfBinding != null) {
      excludes.add(shelfBinding);
    }
    if (tageBindings.size() > 0) {
      notBranch = tageBindings.get(0);
      excludes.addAll(tageBindings.subList(1, tageBindings.size()));
    }

    List<String> excludeBranchesAndTags = new ArrayList<String>();
    excludeBranchesAndTags.addAll(getExcludedBranches());
    excludeBranchesAndTags.addAll(getExcludedTags());

    return new EditorContext(
        fetchRef,
        targetBranch,
        notBranch,
        excludes,
        excludeBranchesAndTags);
  }

  @NotNull
  public EditorContext getReverseMapping() {
    return reverseMapping;
  }
    
  @Nullable
  public GitRef getFetchUrl() {
    // A patterned fetch binding has no single ref, so null is returned; for the default layout the
    // result is refs/heads/master.
    if (fetchBinding.isPattern()) {
      return null;
    }
    return fetchBinding.getRef();
  }

  @NotNull
  public RootInfo getFetchBinding() {
    return fetchBinding;
  }

  @NotNull
  public List<RootInfo> getBranchesBindings() {
    return branchesBindings;
  }
  
  /**
   * True when branches come from more than one pattern: history alone may then not tell which
   * branch a pushed commit belongs to, and author and date hints are asked too.
   */
  public boolean isPedantic() {
    return branchesBindings.size() > 1;
  }

  @Nullable
  public RootInfo getShelvesBinding() {
    return shelvesBinding;
  }

  @NotNull
  public List<RootInfo> getTagsBindings() {
    return tagsBindings;
  }
  
  /**
   * The fetch binding re-bound under SVN_ROOT_REF_PREFIX; its path is kept and only the ref
   * changes.
   */
  public RootInfo getFetchRef() {
    return bindingToRef(fetchBinding);
  }
  
  /**
   * Each branch binding re-bound the same way, in the same order, as a new list on every call.
   */
  public List<RootInfo> getBranchRefs() {
    return bindingsToRefs(branchesBindings);
  }
  
  public List<RootInfo> getTagRefs() {
    return bindingsToRefs(tagsBindings);    
  }
  
  @Nullable
  public RootInfo getShelfRef() {
    if (shelvesBinding == null) {
      return null;
    }
    return bindingToRef(shelvesBinding);
  }

  @NotNull
  public List<String> getExcludedBranches() {
    return excludedBranches;
  }

  @NotNull
  protected List<String> getExcludedTags() {
    return excludedTags;
  }

  
  /**
   * Only the binding's path is used; its configured ref is discarded.
   */
  private RootInfo bindingToRef(@NotNull RootInfo binding) {
    return resolveBinding(binding.getPath(), SVN_ROOT_REF_PREFIX);
  }
  
  private List<RootInfo> bindingsToRefs(@NotNull List<RootInfo> bindings) {
    List<RootInfo> refs = new ArrayList<RootInfo>(bindings.size());
    for(RootInfo binding : bindings) {
      refs.add(bindingToRef(binding));
    }
    return refs;  
  }

  // Binds the name to prefix + basePath + name.
  @NotNull
  public RootInfo resolveBinding(String name, String prefix) {
    if (!prefix.endsWith("/")) {
      prefix += "/";
    }

    String resolvedLocalLocation;

    if (basePath.startsWith("/")) {
      resolvedLocalLocation = prefix + basePath.substring("/".length());
    } else {
      resolvedLocalLocation = prefix + basePath;
    }
    // An empty name binds the base location itself, so a trailing slash is dropped: base '/' gives
    // 'refs/svn/root'.
    if (name.length() == 0) {
      if (resolvedLocalLocation.endsWith("/")) {
        resolvedLocalLocation = resolvedLocalLocation.substring(0, resolvedLocalLocation.length() - "/".length());
      }
    } else {
      if (!resolvedLocalLocation.endsWith("/")) {
        resolvedLocalLocation += "/";
      }
    }
    return new RootInfo(name, resolvedLocalLocation + name);
  }

  /** Every binding: fetch, branches, shelf, tags. */
  @NotNull
  public List<RootInfo> getRoots() {
    return getAllBindings();
  }

  /** The layout the translation engine writes by: SVN paths bound to refs under SVN_ROOT_REF_PREFIX. */
  @NotNull
  public EditorContext getLayout() {
    return getReverseMapping();
  }

  /** The Git ref an internal SVN ref is mirrored to, or null. */
  @Nullable
  public GitRef getMappedRef(@NotNull GitRef svnRef) {
    return mapToLocal(svnRef);
  }

  /** The internal SVN ref a mapped Git ref mirrors, or null. */
  @Nullable
  public GitRef getSourceRef(@NotNull GitRef gitRef) {
    return mapToRemote(gitRef);
  }

  @Nullable
  public RootInfo findBindingByName(@NotNull String refName) {
    // Resolved against the forward mapping; mapToLocal passes an SVN path here.
    return forwardMapping.getRoot(refName);
  }

  @Nullable
  public RootInfo findBindingByLocation(@NotNull GitRef refLocation) {
    return forwardMapping.getRoot(refLocation);
  }

  /**
   * True when the ref falls under a configured Git binding; isReference asks the same question of
   * the internal refs.
   */
  public boolean isMapped(@NotNull GitRef refLocation) {
    return findBindingByLocation(refLocation) != null;
  }

  public boolean isReference(@NotNull GitRef refLocation) {
    return getReverseMapping().getRoot(refLocation) != null;
  }

  @Nullable
  public GitRef mapToRemote(@NotNull GitRef localFullName) {
    RootInfo localBinding = findBindingByLocation(localFullName);
    if (localBinding == null) {
      return null;
    }
    String localName = localBinding.getPath();
    RootInfo remoteBinding = getReverseMapping().getRoot(localName);
    if (remoteBinding == null) {
      return null;
    }
    return remoteBinding.getRef();
  }

  @Nullable
  public GitRef mapToLocal(@NotNull GitRef remoteFullName) {
    RootInfo remoteBinding = getReverseMapping().getRoot(remoteFullName);
    if (remoteBinding == null) {
      return null;
    }
    String refName = remoteBinding.getPath();
    RootInfo localBinding = findBindingByName(refName);
    return localBinding == null ? null : localBinding.getRef();
  } 

  @Nullable
  public RefName findEntryByName(@NotNull String name) {
    RootInfo binding = findBindingByName(name);
    if (binding == null) {
      return null;
    }
    RefType type = getRefType(binding);
    ResultUnwrapper.check(type);
    return RefName.of(binding.getRef(), type);
  }

  @Nullable
  public RefName findEntryByLocation(@NotNull GitRef refLocation) {
    RootInfo binding = findBindingByLocation(refLocation);
    if (binding == null) {
      return null;
    }
    RefType type = getRefType(binding);
    ResultUnwrapper.check(type);
    return RefName.of(binding.getRef(), type);
  }

  @Nullable
  private RefType getRefType(@NotNull RootInfo binding) {
    if (matches(binding, fetchBinding)) {
      return RefType.BRANCH;
    }
    if (matchesAny(binding, branchesBindings)) {
      return RefType.BRANCH;
    }
    if (shelvesBinding != null && matches(binding, shelvesBinding)) {
      return RefType.SHELF;
    }
    if (matchesAny(binding, tagsBindings)) {
      return RefType.TAG;
    }
    return null;
  }

  private boolean matchesAny(@NotNull RootInfo binding,
                             @NotNull List<RootInfo> bindings) {
    for (RootInfo another : bindings) {
      if (matches(binding, another)) {
        return true;
      }
    }
    return false;
  }

  private boolean matches(@NotNull RootInfo binding,
                          @NotNull RootInfo another) {
    return another.matchesPath(binding.getPath()) && another.matchesRef(binding.getRef());
  }

  /**
   * The order is fetch, branches, shelf, tags, unlike the branches, tags, shelf order of
   * buildMapping; a new list is returned on each call.
   */
  List<RootInfo> getAllBindings() {
    List<RootInfo> bindings = new ArrayList<RootInfo>();
    bindings.add(fetchBinding);
    bindings.addAll(branchesBindings);
    if (shelvesBinding != null) {
      bindings.add(shelvesBinding);
    }
    bindings.addAll(tagsBindings);
    return bindings;
  }

  @NotNull
  private List<RootInfo> getBindingsOfType(@Nullable RefType type) {
    if (type == null) {
      return getAllBindings();
    }
    if (type == RefType.BRANCH) {
      List<RootInfo> bindings = new ArrayList<RootInfo>();
      bindings.add(fetchBinding);
      bindings.addAll(branchesBindings);
      return bindings;
    }
    if (type == RefType.TAG) {
      return Collections.unmodifiableList(tagsBindings);
    }
    if (type == RefType.SHELF) {
      if (shelvesBinding == null) {
        return Collections.emptyList();
      } else {
        return Collections.singletonList(shelvesBinding);
      }
    }
    return Collections.emptyList();
  }

  @Nullable
  public RefName findEntry(@NotNull String name, @NotNull RefType type) {
    for (RootInfo binding : getBindingsOfType(type)) {
      if (binding.isPattern()) {
        // A pattern binding is expanded with name, and the result is accepted only if it is mapped
        // and has no wildcard.
        GitRef ref = binding.expand(name).getRef();
        if (isConcreteRef(ref)) {
          return RefName.of(ref, type);
        }
      } else {
        GitRef ref = binding.getRef();
        // A fixed binding matches when its ref ends with '/' plus name: 'master' matches
        // refs/heads/master but not refs/heads/xmaster.
        String suffix = name.startsWith("/") ? name : "/" + name;
        if (ref.asString().endsWith(suffix) && isConcreteRef(ref)) {
          return RefName.of(ref, type);
        }
      }
    }
    return null;
  }


  public boolean hasShelves() {
    return shelvesBinding != null;
  }
    
  /**
   * True when any binding's path is '' or '.', that is, when a binding covers the repository root
   * itself.
   */
  public boolean isRootIncluded() {
    for(RootInfo binding : getAllBindings()) {
      String bindingName = binding.getPath();
      if ("".equals(bindingName) || ".".equals(bindingName)) {
        return true;
      }
    }
    return false;
  }

  // A ref that is mapped and contains no wildcard.
  private boolean isConcreteRef(@NotNull GitRef ref) {
    return forwardMapping.getRoot(ref) != null && !ref.asString().contains("*");
  }
  
  /**
   * Prefixes path with the base path minus its leading slash: base '/project' and path 'trunk'
   * give 'project/trunk'; base '' or '/' leaves path unchanged.
   */
  public String resolvePath(String path) {
    if ("".equals(basePath) || "/".equals(basePath)) {
      return path;
    }
    String fixedBasePath = basePath;
    if (fixedBasePath.startsWith("/")) {
      fixedBasePath = fixedBasePath.substring("/".length());
    }
    if (fixedBasePath.endsWith("/")) {
      return fixedBasePath + path;
    } else {
      return fixedBasePath + "/" + path;
    }
  }

  /**
   * basePath is not compared; binding lists are compared in order, and exclusions as sets, so
   * their order and duplicates are ignored.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    RepositoryLayout that = (RepositoryLayout) o;

    if (!branchesBindings.equals(that.branchesBindings)) return false;
    if (!fetchBinding.equals(that.fetchBinding)) return false;
    if (shelvesBinding != null) {
      if (!shelvesBinding.equals(that.shelvesBinding)) {
        return false;
      }
    } else {
      if (that.shelvesBinding != null) {
        return false;
      }
    }
    if (!tagsBindings.equals(that.tagsBindings)) return false;

    if (!CompareUtils.areEqual(new HashSet<String>(excludedBranches), new HashSet<String>(that.excludedBranches))) {
      return false;
    }
    if (!CompareUtils.areEqual(new HashSet<String>(excludedTags), new HashSet<String>(that.excludedTags))) {
      return false;
    }

    return true;
  }

  /**
   * Uses the same fields as equals, with exclusions hashed as sets, so their order and duplicates
   * don't change the result.
   */
  @Override
  public int hashCode() {
    int result = fetchBinding.hashCode();
    result = 31 * result + branchesBindings.hashCode();
    if (shelvesBinding != null) {
      result = 31 * result + shelvesBinding.hashCode();
    }
    result = 31 * result + tagsBindings.hashCode();
    result = 31 * result + new HashSet<String>(excludedBranches).hashCode();
    result = 31 * result + new HashSet<String>(excludedTags).hashCode();
    return result;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("RepositoryLayout");
    sb.append("[fetchBinding=").append(fetchBinding);
    sb.append(", branchesBinding=").append(formatBindings(branchesBindings));
    sb.append(", shelvesBinding=").append(shelvesBinding);
    sb.append(", tagsBinding=").append(formatBindings(tagsBindings));
    sb.append(", excludedBranches=").append(formatStrings(excludedBranches));
    sb.append(", excludedTags=").append(formatStrings(excludedTags));
    sb.append(']');
    return sb.toString();
  }

  /**
   * Uses the bracketed, comma-separated form of a Java collection's toString; null prints as
   * 'null'.
   */
  private String formatBindings(List<RootInfo> bindings) {
    if (bindings == null) {
      return String.valueOf(bindings);
    }

    Iterator<RootInfo> it = bindings.iterator();
    if (!it.hasNext())
      return "[]";

    StringBuilder sb = new StringBuilder();
    sb.append('[');
    for (;;) {
      RootInfo e = it.next();
      sb.append(e);
      if (!it.hasNext())
        return sb.append(']').toString();
      sb.append(", ");
    }
  }

  /**
   * The same format as formatBindings, for plain strings.
   */
  private String formatStrings(List<String> strings) {
    if (strings == null) {
      return String.valueOf(strings);
    }

    Iterator<String> it = strings.iterator();
    if (!it.hasNext())
      return "[]";

    StringBuilder sb = new StringBuilder();
    sb.append('[');
    for (;;) {
      String e = it.next();
      sb.append(e);
      if (!it.hasNext())
        return sb.append(']').toString();
      sb.append(", ");
    }
  }
}
