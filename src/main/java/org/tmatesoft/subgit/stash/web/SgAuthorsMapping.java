/*
 * Holds SgAuthor entries in a TreeSet, so iteration and the JSON array follow SgAuthor's SVN-name
 * order. Adding an author whose SVN name compares equal to one already held leaves the earlier
 * entry in place.
 */
package org.tmatesoft.subgit.stash.web;

import java.util.Collection;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class SgAuthorsMapping {

    private final Collection<SgAuthor> authors = new TreeSet<SgAuthor>();

    public void addAuthor(SgAuthor svnAuthor) {
        authors.add(svnAuthor);
    }

    public Collection<SgAuthor> getAuthors() {
        return authors;
    }

    public JSONArray asJson() {
        JSONArray array = new JSONArray();
        for (SgAuthor author : authors) {
            array.put(author.asJson());
        }
        return array;
    }

    public static SgAuthorsMapping fromJson(JSONArray jsonArray) {
        SgAuthorsMapping mapping = new SgAuthorsMapping();
        if (jsonArray == null) {
            return mapping;
        }

        // A null array yields an empty mapping. Null slots and elements that are not JSON objects
        // are skipped silently, so only objects ever reach SgAuthor.fromJson.
        for (int i = 0; i < jsonArray.length(); i++) {
            if (jsonArray.isNull(i)) {
                continue;
            }
            JSONObject obj = jsonArray.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            mapping.addAuthor(SgAuthor.fromJson(obj));
        }

        return mapping;
    }

    public boolean isEmpty() {
        return authors.isEmpty();
    }

}
