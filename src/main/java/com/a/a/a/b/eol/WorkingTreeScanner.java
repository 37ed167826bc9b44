/*
 * Finds working-tree files whose content matches the index blob except for line endings that the
 * current attribute rules would write differently. Attributes files are found by walking the
 * index; each is read from disk when present, otherwise from its blob. Their bytes feed an
 * AttributeCollector and, for createWithIndex, a DigestCollector, which gives a snapshot of rules
 * and a digest. listModified rereads the current rules and walks every index file entry. It skips
 * entries whose text and eol values equal the snapshot's and hands the rest to ChangedFileHandler.
 * isUnmodified compares a fresh digest with the snapshot.
 */
package com.a.a.a.b.eol;

import com.bridge.core.lib.model.SkipRecord;
import com.shared.git.core.util.PathUtil;
import com.tools.vcs.bridge.core.GitUtil;
import com.tools.vcs.bridge.core.paths.PathDecoder;
import com.tools.vcs.bridge.core.text.LineEnding;
import com.tools.vcs.bridge.model.BridgeConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import lombok.SneakyThrows;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheIterator;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.WorkingTreeOptions;
import org.eclipse.jgit.treewalk.filter.PathSuffixFilter;
import org.eclipse.jgit.util.IO;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.CompareUtils;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * 扫描工作目录中的文件，可以用指定的GIT .gitattributes文件来检查文件内容是否被修改。
 */
public class WorkingTreeScanner {
    /**
     * Without a snapshot, isUnmodified always returns false and listModified checks every file
     * entry.
     */
    public static WorkingTreeScanner create(Repository repository, PathDecoder pathMapper, @NotNull BridgeConfig propertyProvider) {
        return new WorkingTreeScanner(repository, null, null, pathMapper, propertyProvider);
    }

    /**
     * Takes the snapshot now. One walk over the index feeds both the rule collector and the
     * digest, so both describe the same set of attributes files.
     */
    public static WorkingTreeScanner createWithIndex(Repository repository, PathDecoder pathMapper, @NotNull BridgeConfig propertyProvider) throws TranslatorException {
        AttributeCollector attributeCollector = new AttributeCollector(repository);
        DigestCollector digestCollector = new DigestCollector();
        walkIndex(repository, pathMapper, new VisitorChain(attributeCollector, digestCollector));
        return new WorkingTreeScanner(
                repository,
                attributeCollector.getResolver(), digestCollector.getDigest(),
                pathMapper, propertyProvider);
    }

    private final Repository repository;
    /**
     * Rules as they stood at creation. They are used only to skip files whose attribute values
     * have not changed since then.
     */
    @Nullable
    private final AttributeResolver indexResolver;
    /**
     * SHA-1 over the bytes of all attributes files at creation, taken in walk order.
     */
    @Nullable
    private final byte[] indexDigest;
    private final BridgeConfig config;
    private final PathDecoder pathMapper;

    private WorkingTreeScanner(@NotNull Repository repository, @Nullable AttributeResolver indexResolver, @Nullable byte[] indexDigest, @NotNull PathDecoder pathMapper, @NotNull BridgeConfig config) {
        this.repository = repository;
        this.indexResolver = indexResolver;
        this.indexDigest = indexDigest;
        this.pathMapper = pathMapper;
        this.config = config;
    }

    /**
     * .gitattributes文件的内容与创建时相同返回true，否则返回false。
     */
    public boolean isUnmodified() {
        if (indexDigest == null) {
            return false; // 创建时没有计算摘要
        } else {
            // Example: editing a line in any .gitattributes on disk changes its bytes and so the
            // digest. A file only deleted from disk is read from its index blob instead, so the
            // digest can stay equal.
            DigestCollector digestCollector = new DigestCollector();
            walkIndex(repository, pathMapper, digestCollector);
            return Arrays.equals(indexDigest, digestCollector.getDigest());
        }
    }

    /**
     * 返回被修改的文件，行尾不匹配
     */
    public Collection listModified() throws TranslatorException {
        // The current rules are collected afresh on every call, while indexResolver stays as
        // captured at creation.
        AttributeCollector attributeCollector = new AttributeCollector(repository);
        walkIndex(repository, pathMapper, attributeCollector);
        AttributeResolver filteringResolver = attributeCollector.getResolver();

        Collection modifiedFiles = new ArrayList();
        walkWorkingTree(repository, filteringResolver, indexResolver, pathMapper, config, new ChangedFileHandler(modifiedFiles));

        return modifiedFiles;
    }

    // 将两者的行尾统一为LF后比较内容，并关闭两个流
    static boolean fileMatchesStream(File file, InputStream inputStream) throws IOException {
        boolean matches;
        // Both sides are normalised to LF before the byte comparison. Example: a file holding
        // "a\r\nb" and a blob holding "a\nb" both read as "a\nb" and match.
        BufferedInputStream fileStream = new BufferedInputStream(new FileInputStream(file));
        try {
            try {
                matches = streamsEqual(
                        new EolTranslatingStream(new BufferedInputStream(fileStream), LineEnding.LF),
                        new EolTranslatingStream(new BufferedInputStream(inputStream), LineEnding.LF));
            } finally {
                // The caller's stream is closed here even when the comparison throws, so callers
                // cannot reuse it afterwards.
                inputStream.close();
            }
        } finally {
            fileStream.close();
        }
        return matches;
    }

    /**
     * 比较两个输入流的内容
     *
     * @param first 文件输入流
     * @param second 目标流
     * @return 相同返回true，否则返回false
     * @throws IOException
     */
    static boolean streamsEqual(InputStream first, InputStream second) throws IOException {
        // Reads one byte from each side per step. A stream that ends early returns -1 against a
        // real byte and compares unequal. Example: "ab" against "abc" matches twice, then -1
        // differs from "c" and false is returned.
        while (true) {
            int ch1 = first.read();
            int ch2 = second.read();
            if (ch1 < 0 && ch2 < 0) {
                return true;
            }
            if (ch1 != ch2) {
                return false;
            }
        }
    }

    @SneakyThrows
    private static void walkIndex(
            @NotNull Repository repository, @NotNull PathDecoder pathMapper,
            @NotNull FileVisitor filteringResolver) {
        try {
            TreeWalk treeWalk = new TreeWalk(repository);
            try {
            DirCache dirCache = new DirCache(repository.getIndexFile(), repository.getFS());
            dirCache.read();
            treeWalk.addTree(new DirCacheIterator(dirCache));
            // Only entries whose path ends in .gitattributes are visited, descending recursively
            // through the index.
            treeWalk.setFilter(PathSuffixFilter.create(".gitattributes"));
            treeWalk.setRecursive(true);

            byte[] content;
            MessageDigest digest = Constants.newMessageDigest();
            digest.reset();
            File worktree = repository.getWorkTree();
            while (treeWalk.next()) {
                String path = pathMapper.decode(treeWalk.getRawPath());
                File file = new File(worktree, path);
                // The working copy takes precedence over the staged blob when it exists, so
                // unstaged edits to attributes files take effect. A file deleted from disk falls
                // back to its index blob.
                if (file.exists()) {
                    content = IO.readFully(file);
                } else {
                    content = GitUtil.readBlob(repository, SkipRecord.of(treeWalk.getObjectId(0)));
                }
                // The visitor receives the directory containing the attributes file, which
                // AttributeCollector uses as the key for its rules.
                filteringResolver.visit(PathUtil.getParent(path), content);
            }
            } finally {
                // Released in finally, so the walk is freed even when reading a file throws.
                treeWalk.release();
            }
        } catch (IOException ioe) {
            // Through @SneakyThrows the TranslatorException escapes even though the method declares no
            // checked exceptions.
            throw TranslatorException.wrap(ioe);
        }
    }

    @SneakyThrows
    private static SkipRecord walkWorkingTree(
            @NotNull Repository repository, @NotNull AttributeResolver filteringResolver, @Nullable AttributeResolver indexResolver,
            @NotNull PathDecoder pathMapper, @NotNull BridgeConfig config, @NotNull FileChangeHandler fileResolveObserver) {
        try {
            // Fails with TranslatorException in a repository with no HEAD commit.
            SkipRecord headTree = resolveHeadTree(repository);

            TreeWalk treeWalk = new TreeWalk(repository);
            try {
            DirCache dirCache = new DirCache(repository.getIndexFile(), repository.getFS());
            dirCache.read();
            treeWalk.addTree(new DirCacheIterator(dirCache));
            treeWalk.setRecursive(true);
            // Read from the repository config. The handler uses its autocrlf value only when no
            // BridgeConfig is given.
            WorkingTreeOptions options = repository.getConfig().get(WorkingTreeOptions.KEY);

            while (treeWalk.next()) {
                String path = pathMapper.decode(treeWalk.getRawPath());
                if (treeWalk.getFileMode(0).equals(FileMode.TREE)) continue;
                ObjectId blobHash = treeWalk.getObjectId(0);
                // The attributes handed to the handler come from the current rules, so conversion
                // follows the attributes files as they are now.
                AttributeReader target = filteringResolver.resolve(path);
                // With a snapshot, an entry is skipped when both its text and eol values equal
                // those at creation, so only files whose attribute outcome changed are examined.
                // Example: adding a rule setting text and eol for *.txt changes the values for
                // a.txt, which is then checked, while b.bin keeps the same values and is skipped.
                if (indexResolver != null) {
                    AttributeReader indexer = indexResolver.resolve(path);
                    if (CompareUtils.areEqual(indexer.getTextMode(), target.getTextMode()) && CompareUtils.areEqual(indexer.getEolMode(), target.getEolMode())) {
                        continue;
                    }
                }
                fileResolveObserver.handle(
                        path, treeWalk.getFileMode(0), SkipRecord.of(blobHash),
                        repository, options, config, target);
            }
            return headTree;
            } finally {
                treeWalk.release();
            }
        } catch (IOException ioe) {
            throw TranslatorException.wrap(ioe);
        }
    }

    @NotNull
    @SneakyThrows
    private static SkipRecord resolveHeadTree(Repository repository) {
        try {
            // JGit returns null when HEAD cannot be resolved, for example before the first commit,
            // and that case is turned into a TranslatorException.
            ObjectId headObjectId = repository.resolve(Constants.HEAD);
            if (headObjectId == null) {
                throw new TranslatorException("Repository has no HEAD.");
            }

            RevWalk revWalk = new RevWalk(repository);
            try {
                RevCommit headCommit = revWalk.parseCommit(headObjectId);
                // Returns the id of the tree the HEAD commit points to, not the commit id.
                return SkipRecord.of(headCommit.getTree().getId());
            } finally {
                // Disposed in finally, so the RevWalk is freed even when parsing the commit fails.
                revWalk.dispose();
            }
        } catch (IOException ioe) {
            throw TranslatorException.wrap(ioe);
        }
    }
}
