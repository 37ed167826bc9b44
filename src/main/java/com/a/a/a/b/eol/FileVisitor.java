/*
 * Called for each attributes file with its parent directory path and raw bytes.
 */
package com.a.a.a.b.eol;

/**
 * 接收.gitattributes文件所在的目录及其内容
 */
interface FileVisitor {
    void visit(String path, byte[] content);
}
