/*
 * Holds parsed attribute rules per directory and answers, for a file path, which text and eol
 * values apply. Rules arrive through putRules, keyed by directory. resolve starts at the node for
 * the file's parent directory, climbing to the nearest ancestor that has one. It then chains the
 * repository's info/attributes rules onto that node and collects the values into a fresh
 * AttributeReader.
 */
package com.a.a.a.b.eol;

import com.shared.git.core.util.PathUtil;
import com.tools.vcs.bridge.core.match.attributes.AttributesFile;
import com.tools.vcs.bridge.core.match.attributes.AttributesNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * 将.gitattributes规则加载到内存，并按文件路径查找属性。
 */
public class AttributeResolver {
    // parent key -> node (directory)
    private final Map rules = new HashMap();

    public AttributeResolver(Repository repository) throws TranslatorException {
        // Seeds the empty path with a node that has no rules, so the upward search in loadRules
        // ends there once a parent key becomes empty.
        rules.put("", new AttributesNode(new AttributesFile(), "", null));
        try {
            // A missing info/attributes file yields null, which chainRules treats as no extra
            // rules.
            rootRules = readInfoAttributes(repository);
        } catch (IOException ioe) {
            throw TranslatorException.wrap(ioe);
        }
    }

    private final AttributesFile rootRules;

    public void putRules(String path, AttributesNode rules) {
        this.rules.put(path, rules);
    }

    public AttributeReader resolve(String path) {
        AttributeReader result = new AttributeReader();
        // The lookup key is the parent of the file path. If no rules were stored under that key,
        // loadRules keeps taking parent keys until it reaches a stored node.
        AttributesNode rules = chainRules(loadRules(PathUtil.getParent(path)), rootRules);
        if (rules != null)
            rules.collect(path, result);
        return result;
    }

    private AttributesNode loadRules(String path) {
        AttributesNode result = (AttributesNode) rules.get(path);
        return result != null ? result : loadRules0(path);
    }

    /**
     * Caches the ancestor's node under this path as well, so later lookups in the same directory
     * hit the map directly. A putRules for this path made after a resolve overwrites the cached
     * entry.
     */
    private AttributesNode loadRules0(String path) {
        AttributesNode result = loadRules(PathUtil.getParent(path));
        rules.put(path, result);
        return result;
    }

    /**
     * Returns the directory node alone when info/attributes is missing or empty, so no rule-less
     * node is added to the chain.
     */
    private static AttributesNode chainRules(AttributesNode directoryRule, AttributesFile rootRules) {
        // ignore missing or empty root rule sets.
        return rootRules == null || rootRules.isEmpty() ? directoryRule : new AttributesNode(rootRules, "", directoryRule);
    }

    @Nullable
    private static AttributesFile readInfoAttributes(Repository repository) throws IOException {
        File infoAttributes = new File(repository.getDirectory(), "info/attributes");
        AttributesFile rules = new AttributesFile();

        FileReader fr = null;
        try {
            fr = new FileReader(infoAttributes);
            rules.parse(fr);
        } catch (FileNotFoundException e) {
            // Only a missing file gives null. Other read errors propagate as IOException, and the
            // constructor wraps them in TranslatorException.
            return null;
        } finally {
            FileUtils.closeQuietly(fr);
        }
        return rules;
    }
}
