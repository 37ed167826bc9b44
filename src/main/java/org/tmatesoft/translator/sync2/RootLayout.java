/*
 * Discovers a repository's translation roots by walking it with RepositoryWalker and a
 * RootCollector listener. If nothing is found, it falls back to a single root at "" with trunk
 * "trunk". create is the only constructor path and collects at once, so getRoots is filled after
 * create returns. pickShortName derives unique short names from root names.
 */
package org.tmatesoft.translator.sync2;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import com.bridge.core.lib.model.RepoLocation;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.TranslatorError;
import org.tmatesoft.translator.util.TranslatorException;

public class RootLayout {

  /**
   * Names name1 through name100 are tried before pickShortName gives up.
   */
  private static final int MAX_SHORT_NAME_SUFFIX = 100;
    private static final String TRUNK_DIR = "trunk";
    private static final String BRANCHES_DIR = "branches";
    private static final String SHELVES_DIR = "shelves";
    private static final String TAGS_DIR = "tags";

  @NotNull
  private final RepoLocation repositoryUrl;
  private List roots;

  @NotNull
  public static RootLayout create(@NotNull RepoLocation repositoryUrl, CancellationCheck cancellationCheck) {
      final RootLayout layout = new RootLayout(repositoryUrl);
      layout.collectRoots(cancellationCheck);
      return layout;
  }

  private RootLayout(@NotNull RepoLocation repositoryUrl) {
      this.repositoryUrl = repositoryUrl;
  }

  @NotNull
  public List getRoots() {
      return roots;
  }

  /**
   * Normalises backslashes to slashes and strips one leading and one trailing slash. An empty
   * result becomes "default". If the name is taken, suffixes 1 to 100 are tried. Example: "\proj\"
   * gives "proj"; with "proj" and "proj1" taken, it gives "proj2"; "/" gives "default".
   */
  @NotNull
  public static String pickShortName(@NotNull Set currentShortNames, @NotNull String fullName)
          throws TranslatorException {
    String name = fullName.replace('\\', '/');
    if (name.startsWith("/")) {
        name = name.substring("/".length());
    }
    if (name.endsWith("/")) {
        name = name.substring(0, name.length() - "/".length());
    }
    if ("".equals(name)) {
        name = "default";
    }

    if (!currentShortNames.contains(name)) {
      return name;
    }
    
    // The name is already taken. Pick another one.
    for (int i = 1; i <= MAX_SHORT_NAME_SUFFIX; i++) {
      final String candidate = name + i;
      if (!currentShortNames.contains(candidate)) {
        return candidate;
      }
    }

    throw TranslatorError.create("Unable to pick a short name for translation root '%s', " +
        "all short names are occupied (there're too many Git repositories).", fullName);
  }

    private void collectRoots(CancellationCheck cancellationCheck) {
        final RootCollector matcher = new RootCollector();
        RepositoryWalker walker = new RepositoryWalker(cancellationCheck);
        walker.addListener(matcher);
        walker.walk(repositoryUrl);
        // Roots are read only after the walk completes, once the collector has seen every path.
        roots = orDefault(matcher);
    }

    @NotNull
    private List orDefault(@NotNull RootCollector rootMatcher) {
        // The fallback list is an immutable singleton; otherwise the collector's own list is
        // returned.
        if (rootMatcher.getRoots().size() == 0) {
            return Collections.singletonList(new TranslationRoot("").setTrunkPath(TRUNK_DIR));
        } else {
            return rootMatcher.getRoots();
        }
    }
}
