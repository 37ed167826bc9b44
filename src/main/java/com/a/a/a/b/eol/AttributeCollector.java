/*
 * Feeds the bytes of each visited attributes file into one shared resolver, keyed by the directory
 * holding the file. Once a walk has visited every file, getResolver().resolve(path) answers
 * lookups against all the rules gathered.
 */
package com.a.a.a.b.eol;

import com.tools.vcs.bridge.core.match.attributes.AttributesFile;
import com.tools.vcs.bridge.core.match.attributes.AttributesNodeFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.eclipse.jgit.lib.Repository;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * 收集所访问的.gitattributes文件中的规则。要获得结果，使用 AttributeCollector.getResolver().resolve(path).
 */
public class AttributeCollector implements FileVisitor {
    private final AttributeResolver resolver;
    private final AttributesNodeFactory parser = new AttributesNodeFactory();

    public AttributeCollector(Repository repository) throws TranslatorException {
        resolver = new AttributeResolver(repository);
    }

    /**
     * The content is parsed as an attributes file and stored under the given directory path. A
     * later visit for the same path replaces the rules stored earlier, because putRules is a plain
     * map put.
     */
    public void visit(String path, byte content[]) {
        AttributesFile rules = new AttributesFile();
        rules.parse(new InputStreamReader(new ByteArrayInputStream(content)));
        resolver.putRules(path, parser.create(path, rules));
    }

    public AttributeResolver getResolver() {
        return resolver;
    }
}
