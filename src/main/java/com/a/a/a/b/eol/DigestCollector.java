/*
 * Folds the content of every visited file, in visit order, into one SHA-1 digest. getDigest
 * completes and resets the digest, so it is meant to be called once, after the walk.
 */
package com.a.a.a.b.eol;

import java.security.MessageDigest;

import org.eclipse.jgit.lib.Constants;

/**
 * 累积所访问文件内容的SHA-1摘要。
 */
class DigestCollector implements FileVisitor {
    final MessageDigest digest;

    DigestCollector() {
        digest = Constants.newMessageDigest();
        digest.reset();
    }

    public void visit(String path, byte content[]) {
        digest.update(content);
    }

    public byte[] getDigest() {
        return digest.digest();
    }
}
