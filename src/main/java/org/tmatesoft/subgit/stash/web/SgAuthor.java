/*
 * Immutable record pairing an SVN author name with a Git name and email. It converts to and from a
 * JSON object keyed svnName, gitName and gitEmail, and is ordered by SVN name so that sorted
 * collections such as SgAuthorsMapping's TreeSet can hold it.
 */
package org.tmatesoft.subgit.stash.web;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SgAuthor implements Comparable<SgAuthor> {

    private final String svnName;
    private final String gitName;
    private final String gitEmail;

    public SgAuthor(String svnName, String gitName, String gitEmail) {
        this.svnName = svnName;
        this.gitName = gitName;
        this.gitEmail = gitEmail;
    }

    public String getSvnName() {
        return svnName;
    }

    public String getGitName() {
        return gitName;
    }

    public String getGitEmail() {
        return gitEmail;
    }

    public JSONObject asJson() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("svnName", getSvnName());
        map.put("gitName", getGitName());
        map.put("gitEmail", getGitEmail());

        return new JSONObject(map);
    }

    public static SgAuthor fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        // A missing key becomes a null field rather than an error, so a partial object still
        // produces an author.
        String svnName = jsonObject.optString("svnName", null);
        String gitName = jsonObject.optString("gitName", null);
        String gitEmail = jsonObject.optString("gitEmail", null);

        return new SgAuthor(svnName, gitName, gitEmail);
    }

    public int compareTo(SgAuthor another) {
        // A null SVN name sorts before any non-null one and equals only another null. With both
        // names set, the lowercase forms decide first, so "alice" precedes "Bob". An exact
        // comparison then breaks ties, so "Al" precedes "al".
        if (getSvnName() == null) {
            return getSvnName() == another.getSvnName() ? 0 : -1;
        }

        if (another.getSvnName() == null) {
            return 1;
        }

        int result = getSvnName().toLowerCase().compareTo(another.getSvnName().toLowerCase());
        if (result == 0) {
            result = getSvnName().compareTo(another.getSvnName());
        }

        return result;
    }

}
