/*
 * Describes one translation root by name, with optional trunk, branches, shelves and tags folder
 * names; the setters return this for chaining. Each getter falls back to the standard folder name,
 * formatted in the root's case style. That style is detected lazily on the first getStyle call,
 * then cached.
 */
package org.tmatesoft.translator.sync2;

import java.util.Arrays;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TranslationRoot {

    @NotNull
    private final String name;
    @Nullable
    private String trunkPath;
    @Nullable
    private String branchesPath;
    @Nullable
    private String shelvesPath;
    @Nullable
    private String tagsPath;
    private CaseStyle style;

    public TranslationRoot(@NotNull String name) {
        this.name = name;
    }

  @NotNull
    public TranslationRoot setTrunkPath(@Nullable String masterPath) {
        this.trunkPath = masterPath;
      return this;
    }

  @NotNull
    public TranslationRoot setBranchesPath(@Nullable String branchesPath) {
        this.branchesPath = branchesPath;
      return this;
    }

  @NotNull
  public TranslationRoot setShelvesPath(@Nullable String shelvesPath) {
    this.shelvesPath = shelvesPath;
    return this;
  }

  @NotNull
  public TranslationRoot setTagsPath(@Nullable String tagsPath) {
    this.tagsPath = tagsPath;
    return this;
  }

  @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getTrunkPath() {
        return trunkPath != null ? trunkPath : formatName("trunk", getStyle());
    }

    @NotNull
    public String getBranchesPath() {
        return branchesPath != null ? branchesPath : formatName("branches", getStyle());
    }

  public String getShelvesPath() {
    return shelvesPath != null ? shelvesPath : formatName("shelves", getStyle());
  }

  @NotNull
  public String getTagsPath() {
    return tagsPath != null ? tagsPath : formatName("tags", getStyle());
  }

    @NotNull
    public CaseStyle getStyle() {
        // Cached after the first call, so setting paths later does not change the detected style.
        if (style == null) {
            style = detectStyle();
        }
        return style;
    }

    @NotNull
    private CaseStyle detectStyle() {
        CaseStyle s;
        // Only the first non-null path, checked in the order trunk, branches, shelves, tags, is
        // examined. If it fits no style, the other paths are not tried and LOWER_CASE results.
        // Example: trunk "Trunk" gives FIRST_LETTER_UPPER_CASE, so the default branches path
        // becomes "Branches". Trunk "TrunK" gives LOWER_CASE even if branches is "BRANCHES".
        if (trunkPath != null) {
            s = matchStyle(trunkPath, "trunk");
            if (s != null) {
                return s;
            }
        } else if (branchesPath != null) {
            s = matchStyle(branchesPath, "branches");
            if (s != null) {
                return s;
            }
        } else if (shelvesPath != null) {
          s = matchStyle(shelvesPath, "shelves");
          if (s != null) {
            return s;
          }
        } else if (tagsPath != null) {
          s = matchStyle(tagsPath, "tags");
          if (s != null) {
            return s;
          }
       }

        return CaseStyle.LOWER_CASE;
    }

    @Nullable
    private CaseStyle matchStyle(@NotNull String pattern, @NotNull String variants) {
        // Styles are tried in declaration order and need an exact case-sensitive match.
        for (Iterator i = Arrays.asList(CaseStyle.values()).iterator(); i.hasNext(); ) {
            final CaseStyle caseStyle = (CaseStyle) i.next();
            final String formatted = formatName(variants, caseStyle);
            if (formatted.equals(pattern)) {
                return caseStyle;
            }
        }
        return null;
    }

    @NotNull
    private String formatName(@NotNull String name, @NotNull CaseStyle style) {
        switch (style) {
            case LOWER_CASE:
                return name.toLowerCase();
            case UPPER_CASE:
                return name.toUpperCase();
            case FIRST_LETTER_UPPER_CASE:
                // Capitalises only the first character and lowercases the rest, so "branches"
                // gives "Branches".
                return name.length() == 0 ? "" : String.valueOf(name.charAt(0)).toUpperCase() + name.substring(1).toLowerCase();
            default:
                throw new IllegalArgumentException();
        }
    }
}
