package com.tools.vcs.bridge.core.match.attributes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.eclipse.jgit.attributes.AttributesRule;
import org.jetbrains.annotations.NotNull;

/**
 * The rules of one .gitattributes file, in the order they appear in the file.
 */
public class AttributesFile {
    private final org.eclipse.jgit.attributes.AttributesNode rules = new org.eclipse.jgit.attributes.AttributesNode();

    /**
     * Adds the rules read from reader after those already held. Blank lines and comments are
     * skipped.
     */
    @SneakyThrows(IOException.class)
    public void parse(@NotNull Reader reader) {
        rules.parse(new ByteArrayInputStream(IOUtils.toString(reader).getBytes(StandardCharsets.UTF_8)));
    }

    public boolean isEmpty() {
        return rules.getRules().isEmpty();
    }

    @NotNull
    List<AttributesRule> getRules() {
        return rules.getRules();
    }
}
