package org.tmatesoft.translator.sync2;

import com.a.a.a.b.c;
import com.a.a.a.b.ad;
import com.a.a.a.c.a;
import com.a.a.a.c.X;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jgit.util.CompareUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.graph.RefType;

/**
 * Maps repository paths to ref locations. The forward mapping uses the bindings as given. The
 * reverse mapping uses the same bindings resolved under SVN_ROOT_REF_PREFIX. Both are built once
 * in the constructor, so the lists passed in must not change afterwards or the getters and
 * mappings will disagree.
 */
public class RepositoryLayout {

  
  public static final String SVN_ROOT_REF_PREFIX = "refs/svn/root/";
  
  public static final a trunkBinding;
  public static final a branchesPattern;
  public static final a shelvesPattern;
  public static final a tagsPattern;

  static {
    trunkBinding = new a("trunk", "refs/heads/master");
    branchesPattern = new a("branches/*", "refs/heads/*");
    shelvesPattern = new a("shelves/*", "refs/shelves/*");
    tagsPattern = new a("tags/*", "refs/tags/*");
  }

  /**
   * The default layout is trunk, one branches pattern, shelves, one tags pattern and no
   * exclusions. A null basePath is stored as "".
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
   * resolveBinding and resolvePath treat a base path of "/" exactly like "".
   */
  public static final RepositoryLayout defaultLayout = create("/");

  @NotNull
  private final String basePath;
  @NotNull
  private final a fetchBinding;
  @NotNull
  private final List<a> branchesBindings;
  @Nullable
  private final a shelvesBinding;
  @NotNull
  private final List<a> tagsBindings;
  @NotNull
  private final List<String> excludedBranches;
  @NotNull
  private final List<String> excludedTags;
  @NotNull
  private final ad forwardMapping;
  @NotNull
  private final ad reverseMapping;

  public RepositoryLayout(
      @Nullable String basePath,
      @NotNull a fetchBinding,
      @NotNull List<a> branchesBindings,
      @Nullable a shelvesBinding,
      @NotNull List<a> tagsBindings,
      @NotNull List<String> excludedBranches,
      @NotNull List<String> excludedTags) {
    // Storing "" instead of null lets the string checks below skip null tests.
    this.basePath = basePath != null ? basePath : "";
    this.fetchBinding = fetchBinding;
    this.branchesBindings = branchesBindings;
    this.shelvesBinding = shelvesBinding;
    this.tagsBindings = tagsBindings;
    this.excludedBranches = excludedBranches;
    this.excludedTags = excludedTags;
    // Both mappings read the fields assigned above, so they must stay after every assignment.
    this.forwardMapping = buildMapping();
    this.reverseMapping = buildReverseMapping();
  }

  @NotNull
  public ad buildMapping() {
    a targetBranch = null;
    a notBranch = null;
    List<a> excludes = null;
    List<a> bindings = new ArrayList<a>();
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
    List<String> excludeBranchesAndTags = new ArrayList<String>();
    excludeBranchesAndTags.addAll(getExcludedBranches());
    excludeBranchesAndTags.addAll(getExcludedTags());
    return new ad(
        fetchBinding,
        targetBranch,
        notBranch,
        excludes,
        excludeBranchesAndTags);
  }

  // Same as buildMapping, but on the bindings resolved under SVN_ROOT_REF_PREFIX.
  @NotNull
  public ad buildReverseMapping() {
    a targetBranch = null;
    a notBranch = null;
    List<a> excludes = null;
    a fetchRef = getFetchRef();
    List<a> branchBindings = getBranchRefs();
    a shelfBinding = getShelfRef();
    List<a> tageBindings = getTagRefs();

    // Here excludes is never null. It takes the extra branches, then the shelf, then the extra
    // tags. Example: branches [b1, b2], tags [t1] and shelf s give targetBranch=b1, notBranch=t1,
    // excludes=[b2, s].
    excludes = new ArrayList<a>();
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

    return new ad(
        fetchRef,
        targetBranch,
        notBranch,
        excludes,
        excludeBranchesAndTags);
  }

  @NotNull
  public ad getReverseMapping() {
    return reverseMapping;
  }
    
  @Nullable
  public X getFetchUrl() {
    if (fetchBinding.c()) {
      return null;
    }
    return fetchBinding.b();
  }

  @NotNull
  public a getFetchBinding() {
    return fetchBinding;
  }

  @NotNull
  public List<a> getBranchesBindings() {
    return branchesBindings;
  }
  
  @Nullable
  public a getShelvesBinding() {
    return shelvesBinding;
  }

  @NotNull
  public List<a> getTagsBindings() {
    return tagsBindings;
  }
  
  public a getFetchRef() {
    return bindingToRef(fetchBinding);
  }
  
  public List<a> getBranchRefs() {
    return bindingsToRefs(branchesBindings);
  }
  
  public List<a> getTagRefs() {
    return bindingsToRefs(tagsBindings);    
  }
  
  @Nullable
  public a getShelfRef() {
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
   * Keeps the binding's name but relocates it under refs/svn/root/ plus the base path.
   */
  private a bindingToRef(@NotNull a binding) {
    return resolveBinding(binding.a(), SVN_ROOT_REF_PREFIX);
  }
  
  private List<a> bindingsToRefs(@NotNull List<a> bindings) {
    List<a> refs = new ArrayList<a>(bindings.size());
    for(a binding : bindings) {
      refs.add(bindingToRef(binding));
    }
    return refs;  
  }

  // Binds the name to prefix + basePath + name.
  @NotNull
  public a resolveBinding(String name, String prefix) {
    // Exactly one slash joins prefix, base path and name. An empty name drops the trailing slash.
    // With basePath "/proj", name "trunk" gives "refs/svn/root/proj/trunk" and name "" gives
    // "refs/svn/root/proj". With basePath "/", name "trunk" gives "refs/svn/root/trunk".
    if (!prefix.endsWith("/")) {
      prefix += "/";
    }

    String resolvedLocalLocation;

    if (basePath.startsWith("/")) {
      resolvedLocalLocation = prefix + basePath.substring("/".length());
    } else {
      resolvedLocalLocation = prefix + basePath;
    }
    if (name.length() == 0) {
      if (resolvedLocalLocation.endsWith("/")) {
        resolvedLocalLocation = resolvedLocalLocation.substring(0, resolvedLocalLocation.length() - "/".length());
      }
    } else {
      if (!resolvedLocalLocation.endsWith("/")) {
        resolvedLocalLocation += "/";
      }
    }
    return new a(name, resolvedLocalLocation + name);
  }

  @Nullable
  public a findBindingByName(@NotNull String refName) {
    return forwardMapping.a(refName);
  }

  @Nullable
  public a findBindingByLocation(@NotNull X refLocation) {
    return forwardMapping.a(refLocation);
  }

  public boolean isMapped(@NotNull X refLocation) {
    return findBindingByLocation(refLocation) != null;
  }

  public boolean isReference(@NotNull X refLocation) {
    return getReverseMapping().a(refLocation) != null;
  }

  /**
   * Goes from local location to binding name through the forward mapping, then from that name to a
   * remote location through the reverse mapping. Returns null if either step finds nothing.
   */
  @Nullable
  public X mapToRemote(@NotNull X localFullName) {
    a localBinding = findBindingByLocation(localFullName);
    if (localBinding == null) {
      return null;
    }
    String localName = localBinding.a();
    a remoteBinding = getReverseMapping().a(localName);
    if (remoteBinding == null) {
      return null;
    }
    return remoteBinding.b();
  }

  /**
   * Walks the reverse of mapToRemote: remote location, then name, then local location.
   */
  @Nullable
  public X mapToLocal(@NotNull X remoteFullName) {
    a remoteBinding = getReverseMapping().a(remoteFullName);
    if (remoteBinding == null) {
      return null;
    }
    String refName = remoteBinding.a();
    a localBinding = findBindingByName(refName);
    return localBinding == null ? null : localBinding.b();
  } 

  @Nullable
  public RefName findEntryByName(@NotNull String name) {
    a binding = findBindingByName(name);
    if (binding == null) {
      return null;
    }
    RefType type = getRefType(binding);
    c.a(type);
    return RefName.of(binding.b(), type);
  }

  @Nullable
  public RefName findEntryByLocation(@NotNull X refLocation) {
    a binding = findBindingByLocation(refLocation);
    if (binding == null) {
      return null;
    }
    RefType type = getRefType(binding);
    c.a(type);
    return RefName.of(binding.b(), type);
  }

  /**
   * Checked in the order fetch, branches, shelves, tags, and the first match wins. A binding
   * matching both a branch and a tag pattern is therefore a BRANCH. Returns null when nothing
   * matches.
   */
  @Nullable
  private RefType getRefType(@NotNull a binding) {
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

  private boolean matchesAny(@NotNull a binding,
                             @NotNull List<a> bindings) {
    for (a another : bindings) {
      if (matches(binding, another)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True only when another.c holds for the binding's name and another.b holds for its location.
   */
  private boolean matches(@NotNull a binding,
                          @NotNull a another) {
    return another.c(binding.a()) && another.b(binding.b());
  }

  /**
   * The order is fetch, branches, shelf, tags, which differs from the order in buildMapping.
   */
  List<a> getAllBindings() {
    List<a> bindings = new ArrayList<a>();
    bindings.add(fetchBinding);
    bindings.addAll(branchesBindings);
    if (shelvesBinding != null) {
      bindings.add(shelvesBinding);
    }
    bindings.addAll(tagsBindings);
    return bindings;
  }

  @NotNull
  private List<a> getBindingsOfType(@Nullable RefType type) {
    if (type == null) {
      return getAllBindings();
    }
    if (type == RefType.BRANCH) {
      List<a> bindings = new ArrayList<a>();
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
    for (a binding : getBindingsOfType(type)) {
      if (binding.c()) {
        X ref = binding.g(name).b();
        if (isConcreteRef(ref)) {
          return RefName.of(ref, type);
        }
      } else {
        X ref = binding.b();
        String suffix = name.startsWith("/") ? name : "/" + name;
        if (ref.a().endsWith(suffix) && isConcreteRef(ref)) {
          return RefName.of(ref, type);
        }
      }
    }
    return null;
  }


  public boolean hasShelves() {
    return shelvesBinding != null;
  }
    
  public boolean isRootIncluded() {
    for(a binding : getAllBindings()) {
      String bindingName = binding.a();
      // Both "" and "." count as the repository root.
      if ("".equals(bindingName) || ".".equals(bindingName)) {
        return true;
      }
    }
    return false;
  }

  // A ref that is mapped and contains no wildcard.
  private boolean isConcreteRef(@NotNull X ref) {
    return forwardMapping.a(ref) != null && !ref.a().contains("*");
  }
  
  /**
   * Prefixes path with the base path minus its leading slash, adding a joining slash when needed.
   * Example: basePath "/proj" and path "trunk" give "proj/trunk".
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

    // Excluded names are compared as sets, so their order and duplicates do not affect equality.
    if (!CompareUtils.areEqual(new HashSet<String>(excludedBranches), new HashSet<String>(that.excludedBranches))) {
      return false;
    }
    if (!CompareUtils.areEqual(new HashSet<String>(excludedTags), new HashSet<String>(that.excludedTags))) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = fetchBinding.hashCode();
    result = 31 * result + branchesBindings.hashCode();
    if (shelvesBinding != null) {
      result = 31 * result + shelvesBinding.hashCode();
    }
    result = 31 * result + tagsBindings.hashCode();
    result = 31 * result + excludedBranches.hashCode();
    result = 31 * result + excludedTags.hashCode();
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
   * Output looks like "[x, y]", "[]" when empty, and "null" for a null list.
   */
  private String formatBindings(List<a> bindings) {
    if (bindings == null) {
      return String.valueOf(bindings);
    }

    Iterator<a> it = bindings.iterator();
    if (!it.hasNext())
      return "[]";

    StringBuilder sb = new StringBuilder();
    sb.append('[');
    for (;;) {
      a e = it.next();
      sb.append(e);
      if (!it.hasNext())
        return sb.append(']').toString();
      sb.append(", ");
    }
  }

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
