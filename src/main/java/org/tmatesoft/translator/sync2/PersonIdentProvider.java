/*
 * Builds JGit author identities with a UTC time zone from a possibly blank author name, deriving
 * the e-mail from an optional domain.
 */
package org.tmatesoft.translator.sync2;

import java.util.Date;
import java.util.TimeZone;

import com.bridge.core.lib.translation.SearchOrder;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PersonIdentProvider implements SearchOrder {

    @Nullable
    private final String domain;

    public PersonIdentProvider() {
        this(null);
    }

    public PersonIdentProvider(@Nullable String domain) {
        this.domain = domain;
    }

    @Nullable
    private String getDomain() {
        return domain;
    }

    @Nullable
    public String getShortName(@NotNull PersonIdent personIdent) {
        return personIdent.getName();
    }

    @NotNull
    public PersonIdent getPersonIdent(@Nullable final String author, @NotNull String when, @NotNull Date date) {
        String email = qualifyAuthor(author);
        String name = author == null || "".equals(author.trim()) ? "(no author)" : author.trim();
        // Blank or null authors are named "(no author)", while other names are trimmed; the
        // timestamp comes only from date.
        return new PersonIdent(name, email, date, TimeZone.getTimeZone("UTC"));
    }

    @NotNull
    private String qualifyAuthor(@Nullable String author) {
        if (author == null || "".equals(author.trim())) {
            if (getDomain() == null || "".equals(getDomain().trim())) {
                return "";
            }
            return "anonymous" + "@" + getDomain().trim();
        } else {
            if (getDomain() == null || "".equals(getDomain().trim())) {
                return "";
            }
            if (author.contains("@")) {
                return author;
            } else {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(author.trim().replaceAll("\\s+", "\\.").toLowerCase());
                stringBuffer.append("@");
                stringBuffer.append(getDomain().trim());
                return stringBuffer.toString();
            }
        }
    }

}
