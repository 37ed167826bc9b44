/*
 * Fans one walk out to several visitors, calling each in the given order for every file, so a
 * single index pass serves them all.
 */
package com.a.a.a.b.eol;

/**
 * 将每次访问转发给多个访问者.
 */
class VisitorChain implements FileVisitor {
    private FileVisitor[] visitors;

    VisitorChain(FileVisitor... visitors) {
        this.visitors = visitors;
    }

    public void visit(String name, byte[] content) {
        for (FileVisitor visitor : visitors) {
            visitor.visit(name, content);
        }
    }
}
