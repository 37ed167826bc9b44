/*
 * Decides, for one index entry, whether the working file differs from its blob only in line
 * endings that the attributes would write differently, and passes such files to a FileCollector.
 * handle drops entries missing on disk and entries that are not regular or executable files. It
 * then compares file and blob with both normalised to LF. Only if they match is the blob opened
 * with the conversion the text, eol and autocrlf settings call for, and compared byte for byte.
 * Unequal bytes mean the content matches but the endings do not, so the file is reported.
 */
package com.a.a.a.b.eol;

import com.bridge.core.lib.model.SkipRecord;
import com.tools.vcs.bridge.core.GitUtil;
import com.tools.vcs.bridge.core.RepositoryContext;
import com.tools.vcs.bridge.core.match.attributes.AttributeValue;
import com.tools.vcs.bridge.core.text.LineEnding;
import com.tools.vcs.bridge.model.BridgeConfig;
import com.tools.vcs.bridge.model.ContextMode;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.CoreConfig.AutoCRLF;
import org.eclipse.jgit.lib.CoreConfig;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.WorkingTreeOptions;
import org.tmatesoft.translator.util.FileUtils;

/**
 * 对于统一行尾后与对象内容相同的文件，若按属性转换后的对象内容与文件不同，则交给处理器
 */
class ChangedFileHandler implements FileChangeHandler {
    private final FileProcessor collector;

    /**
     * Every file judged inconsistent is appended to resultingList, which the caller owns and reads
     * afterwards.
     */
    public ChangedFileHandler(Collection resultingList) {
        this.collector = new FileCollector(resultingList);
    }

    public void handle(String path, FileMode mode, SkipRecord blobHash, Repository repository, WorkingTreeOptions options, BridgeConfig config, AttributeReader attributes) {
        processFile(path, mode, blobHash, repository, options, config, collector, attributes);
    }

    @SneakyThrows
    private static void processFile(
            String path, FileMode mode, SkipRecord blobId,
            Repository repository, WorkingTreeOptions options, BridgeConfig config,
            FileProcessor resolver, AttributeReader attributes) {
        // A path that is missing or is a directory in the work tree has nothing to compare, so it
        // is skipped.
        File file = new File(repository.getWorkTree(), path);
        if (!file.exists() || !file.isFile()) {
            return;
        }

        // Any mode other than a regular or executable file, such as a symlink or gitlink, is
        // skipped, since only those blobs hold file text.
        if (!mode.equals(FileMode.EXECUTABLE_FILE) && !mode.equals(FileMode.REGULAR_FILE)) {
            return;
        }

        // fileMatchesStream closes this stream itself. The finally block below also covers the
        // case where opening the working file throws before fileMatchesStream reaches its own
        // close.
        InputStream headerStream = GitUtil.openBlobStream(repository, blobId, null);
        try {
            // 只有统一行尾后内容相同的文件才需要进一步检查
            if (!WorkingTreeScanner.fileMatchesStream(file, headerStream)) {
                // Text that differs beyond line endings is an ordinary edit, not a line-ending
                // mismatch, so it is not reported.
                return;
            }
            reportIfModified(
                    repository, options, config, file,
                    resolver, attributes, blobId);
        } finally {
            headerStream.close();
        }
    }

    private static void reportIfModified(
            Repository repository, WorkingTreeOptions options, BridgeConfig config,
            File file, FileProcessor fileResolver,
            AttributeReader attributeReader, SkipRecord blobId) throws IOException {
        // The flag first holds whether the file can be read. After the comparison it holds whether
        // the bytes are equal, so true means the endings already agree and only false leads to a
        // report.
        boolean modified = file.exists() && file.isFile();
        if (modified) {
            BufferedInputStream fileStream = null;
            InputStream objectStream = null;
            try {
                fileStream = new BufferedInputStream(new FileInputStream(file));
                // The blob is converted according to the text and eol attributes and autocrlf
                // before comparison, so equal bytes mean the file on disk already has the expected
                // endings.
                objectStream = openFiltered(repository, options, config, attributeReader, blobId);
                modified = WorkingTreeScanner.streamsEqual(fileStream, objectStream);
            } finally {
                FileUtils.closeQuietly((Closeable) fileStream);
                FileUtils.closeQuietly((Closeable) objectStream);
            }
        }
        // Example: a file with CRLF endings, an LF blob, no text attribute and autocrlf false. The
        // raw blob is compared, the bytes differ, the flag becomes false and the file is reported.
        if (!modified) {
            fileResolver.process(
                    repository, options, config, file,
                    attributeReader, blobId);
        }
    }

    private static InputStream openFiltered(Repository repository, WorkingTreeOptions options, BridgeConfig config, AttributeReader attributeReader, SkipRecord blobId) {
        return openFilteredByAttrs(repository, blobId, options, config, attributeReader);
    }

    private static InputStream openFilteredByAttrs(Repository repository, SkipRecord blobId, WorkingTreeOptions options, BridgeConfig config, AttributeReader attributeReader) {
        return openWithEol(repository, blobId, attributeReader.getEolMode(), attributeReader.getTextMode(), options, config);
    }

    /**
     * The text attribute picks the conversion. SET converts using the eol setting and UNSET gives
     * the raw blob. auto converts unless the blob looks binary. Any other value, including null,
     * falls back to autocrlf: false or input give the raw blob, and every other value converts to
     * CRLF.
     */
    private static InputStream openWithEol(Repository repository, SkipRecord blobId, AttributeValue eolAttr, AttributeValue textAttr, WorkingTreeOptions options, BridgeConfig config) {
        if (textAttr == AttributeValue.SET) {
            return openWithEolSetting(repository, blobId, eolAttr, options);
        } else if (textAttr == AttributeValue.UNSET) {
            return openBlob(repository, blobId);
        } else if (AttributeValue.parse("auto").equals(textAttr)) {
            // The binary check reads its own blob stream; the stream returned is opened afresh.
            if (GitUtil.isBinary(GitUtil.openBlobStream(repository, blobId, null), true)) {
                return openBlob(repository, blobId);
            } else {
                return openWithEolSetting(repository, blobId, eolAttr, options);
            }
        } else {
            AutoCRLF autoCB = getAutoCrlf(repository, options, config);
            if (autoCB == CoreConfig.AutoCRLF.FALSE || autoCB == CoreConfig.AutoCRLF.INPUT) {
                return openBlob(repository, blobId);
            } else {
                return wrapEol(openBlob(repository, blobId), LineEnding.CRLF);
            }
        }
    }

    private static CoreConfig.AutoCRLF getAutoCrlf(Repository repository, WorkingTreeOptions options, BridgeConfig config) {
        // When a BridgeConfig is given, its core.autocrlf boolean overrides the repository
        // options. It can only yield TRUE or FALSE, never INPUT, and a missing key counts as
        // false.
        if (config != null) {
            RepositoryContext ctx = RepositoryContext.create(repository.getWorkTree(), ContextMode.DEFAULT, config);
            try {
                return config.getBoolean(ctx, "core", "autocrlf", false) ? AutoCRLF.TRUE : AutoCRLF.FALSE;
            } finally {
                // The context is disposed in finally, so it is released even when the lookup
                // throws.
                ctx.dispose();
            }
        } else {
            return options.getAutoCRLF();
        }
    }

    private static InputStream openBlob(Repository repo, SkipRecord blobId) {
        return GitUtil.openBlobStream(repo, blobId, null);
    }

    /**
     * The line ending is chosen in order: the eol attribute, then core.eol from the repository
     * config, then LF when both earlier steps give null.
     */
    private static InputStream openWithEolSetting(Repository repo, SkipRecord blobId, AttributeValue attr, WorkingTreeOptions options) {
        LineEnding eol = eolFromAttr(attr);
        if (eol == null) {
            eol = eolFromName(repo.getConfig().getString("core", null, "eol"));
        }
        if (eol == null) {
            eol = LineEnding.LF;
        }
        return wrapEol(GitUtil.openBlobStream(repo, blobId, null), eol);
    }

    private static InputStream wrapEol(InputStream in, LineEnding eol) {
        return new EolTranslatingStream(in, eol);
    }

    private static LineEnding eolFromName(String eolname) {
        return LineEnding.fromAttributeValue(eolname == null ? null : AttributeValue.parse(eolname));
    }

    private static LineEnding eolFromAttr(AttributeValue mode) {
        // An unset eol attribute counts as no choice, so core.eol decides. A bare set eol
        // attribute means LF.
        if (mode == null || mode == AttributeValue.UNSET) {
            return null;
        } else if (mode == AttributeValue.SET) {
            return LineEnding.LF;
        } else {
            return LineEnding.fromAttributeValue(mode);
        }
    }
}
