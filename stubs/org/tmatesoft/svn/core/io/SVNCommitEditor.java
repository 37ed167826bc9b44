// Part of the stand-in for the SVN library: the commit editor of SVNRepository.
package org.tmatesoft.svn.core.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNRevisionProperty;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.w3c.dom.Document;

/**
 * Collects the editor calls per path and turns them into one revision when the edit is closed:
 * remote repositories get one svnmucc run, local ones a one-revision dump loaded with svnadmin
 * (with the commit hooks only when hooks are enabled).
 */
final class SVNCommitEditor implements ISVNEditor {

    private static final Pattern MUCC_REVISION = Pattern.compile("r(\\d+) committed");
    private static final Pattern LOAD_REVISION = Pattern.compile("Committed (?:new rev|revision) (\\d+)");

    /** What happens to one path. */
    private static final class Node {
        final String path;
        SVNNodeKind kind;
        boolean added;
        boolean deleted;
        String copyPath;
        long copyRevision = -1;
        final Map<String, SVNPropertyValue> properties = new LinkedHashMap<String, SVNPropertyValue>();
        File text;

        Node(String path, SVNNodeKind kind) {
            this.path = path;
            this.kind = kind;
        }
    }

    private final SVNRepository repository;
    private final String message;
    private final SVNProperties revisionProperties;
    private final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
    private final Deque<String> directories = new ArrayDeque<String>();
    private final List<File> temporaryFiles = new ArrayList<File>();
    private String basePath;
    private OutputStream textStream;

    SVNCommitEditor(SVNRepository repository, String message, @Nullable SVNProperties revisionProperties) {
        this.repository = repository;
        this.message = message == null ? "" : message;
        this.revisionProperties = revisionProperties != null ? revisionProperties : new SVNProperties();
    }

    public void targetRevision(long revision) {
    }

    public void openRoot(long revision) throws SVNException {
        directories.push(base());
    }

    /**
     * The revision argument is ignored here, so a delete is never rejected as out of date. The
     * library's commit editor sends it to the repository, which refuses the change when the entry
     * changed after that revision.
     */
    public void deleteEntry(String path, long revision) throws SVNException {
        node(path, null).deleted = true;
    }

    public void absentDir(String path) {
    }

    public void absentFile(String path) {
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        Node node = add(path, SVNNodeKind.DIR, copyFromPath, copyFromRevision);
        directories.push(node.path);
    }

    /**
     * The base revision is ignored here, unlike the library's commit editor, which sends it so
     * that changes under an out-of-date directory fail.
     */
    public void openDir(String path, long revision) throws SVNException {
        directories.push(fullPath(path));
    }

    public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException {
        if (!isEntryProperty(name)) {
            String path = directories.isEmpty() ? base() : directories.peek();
            Node node = nodes.get(path);
            if (node == null) {
                node = new Node(path, SVNNodeKind.DIR);
                nodes.put(path, node);
            }
            node.properties.put(name, value);
        }
    }

    public void closeDir() {
        if (!directories.isEmpty()) {
            directories.pop();
        }
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        add(path, SVNNodeKind.FILE, copyFromPath, copyFromRevision);
    }

    /**
     * As with openDir, the base revision is dropped, so no out-of-date check is made for the file.
     */
    public void openFile(String path, long revision) throws SVNException {
        node(path, SVNNodeKind.FILE);
    }

    public void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue) throws SVNException {
        if (!isEntryProperty(propertyName)) {
            node(path, SVNNodeKind.FILE).properties.put(propertyName, propertyValue);
        }
    }

    /**
     * The text checksum is ignored in this stub. In the library it goes to the repository, which
     * fails the commit when the stored text does not match.
     */
    public void closeFile(String path, String textChecksum) throws SVNException {
        closeText();
    }

    /** Starts the file's new text; what the chunks carry replaces the whole text. */
    public void applyTextDelta(String path, String baseChecksum) throws SVNException {
        closeText();
        Node node = node(path, SVNNodeKind.FILE);
        node.text = temporaryFile(new byte[0]);
        try {
            textStream = new FileOutputStream(node.text);
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
        }
    }

    /** Appends the window's data; more text may be written to the returned stream. */
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException {
        if (textStream == null) {
            applyTextDelta(path, null);
        }
        try {
            if (diffWindow != null) {
                // Only the window's new data is kept and its instructions are ignored, so the
                // result is right only when each window carries the full text. The library instead
                // applies each window to the file's base text.
                textStream.write(diffWindow.getNewData());
            }
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
        }
        // Closing the returned stream only flushes it, so the file stays open for later chunks
        // until textDeltaEnd, closeFile or the next applyTextDelta closes it.
        return new FilterOutputStream(textStream) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                flush();
            }
        };
    }

    public void textDeltaEnd(String path) throws SVNException {
        closeText();
    }

    public SVNCommitInfo closeEdit() throws SVNException {
        try {
            closeText();
            File local = repository.getLocalRepositoryDirectory();
            long revision = local != null ? load(local) : runMucc();
            SVNProperties properties = repository.getRevisionProperties(revision, null);
            String date = properties.getStringValue(SVNRevisionProperty.DATE);
            return new SVNCommitInfo(revision, properties.getStringValue(SVNRevisionProperty.AUTHOR),
                    date == null ? null : SVNDate.parseDate(date));
        } finally {
            cleanup();
        }
    }

    /**
     * Nothing has been sent before closeEdit, so aborting only closes the open text stream and
     * deletes the temporary files. No transaction is left to abort, unlike the library, whose
     * commit editor aborts the transaction it opened at the repository.
     */
    public void abortEdit() {
        cleanup();
    }

    private static boolean isEntryProperty(String name) {
        return name.startsWith("svn:entry:") || name.startsWith("svn:wc:");
    }

    private String base() throws SVNException {
        if (basePath == null) {
            basePath = repository.getLocationPath();
        }
        return basePath;
    }

    /** The root-relative path (no leading '/') of a path relative to the location. */
    private String fullPath(String path) throws SVNException {
        if (path == null || path.isEmpty()) {
            return base();
        }
        return SVNPathUtil.append(base(), path.startsWith("/") ? path.substring(1) : path);
    }

    /** The root-relative path of a copy source: a URL, a root path ("/trunk") or a location path. */
    private String sourcePath(String copyFromPath) throws SVNException {
        if (SVNPathUtil.isURL(copyFromPath)) {
            String root = repository.getRepositoryRoot(false).getPath();
            String path = org.tmatesoft.svn.core.SVNURL.parseURIEncoded(copyFromPath).getPath();
            return path.length() > root.length() ? path.substring(root.length() + 1) : "";
        }
        return copyFromPath.startsWith("/") ? copyFromPath.substring(1) : fullPath(copyFromPath);
    }

    private Node node(String path, @Nullable SVNNodeKind kind) throws SVNException {
        String fullPath = fullPath(path);
        Node node = nodes.get(fullPath);
        if (node == null) {
            node = new Node(fullPath, kind);
            nodes.put(fullPath, node);
        } else if (kind != null && node.kind == null) {
            node.kind = kind;
        }
        return node;
    }

    private Node add(String path, SVNNodeKind kind, @Nullable String copyFromPath, long copyFromRevision) throws SVNException {
        Node node = node(path, kind);
        node.kind = kind;
        node.added = true;
        if (copyFromPath != null) {
            node.copyPath = sourcePath(copyFromPath);
            node.copyRevision = copyFromRevision;
        }
        return node;
    }

    private void closeText() throws SVNException {
        if (textStream != null) {
            try {
                textStream.close();
            } catch (IOException e) {
                throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
            } finally {
                textStream = null;
            }
        }
    }

    private File temporaryFile(byte[] contents) throws SVNException {
        File file = SVNRepository.writeTemporaryFile(contents);
        temporaryFiles.add(file);
        return file;
    }

    private void cleanup() {
        SVNFileUtil.closeFile(textStream);
        textStream = null;
        for (File file : temporaryFiles) {
            SVNFileUtil.deleteAll(file, true);
        }
        temporaryFiles.clear();
    }

    /** Commits to a remote repository with svnmucc; the actions go through an argument file. */
    private long runMucc() throws SVNException {
        String root = repository.getRepositoryRoot(false).toString();
        List<String> actions = new ArrayList<String>();
        for (Node node : nodes.values()) {
            String url = repository.getRepositoryRoot(false).appendPath(node.path, false).toString();
            if (node.deleted) {
                add(actions, "rm", url);
            }
            boolean plainAdd = node.added && node.copyPath == null;
            if (node.added && node.copyPath != null) {
                add(actions, "cp", SVNRepository.revisionName(node.copyRevision),
                        repository.getRepositoryRoot(false).appendPath(node.copyPath, false).toString(), url);
            } else if (plainAdd && node.kind == SVNNodeKind.DIR) {
                add(actions, "mkdir", url);
            } else if (plainAdd) {
                add(actions, "put", (node.text != null ? node.text : temporaryFile(new byte[0])).getPath(), url);
            }
            if (node.text != null && !plainAdd) {
                add(actions, "put", node.text.getPath(), url);
            }
            for (Map.Entry<String, SVNPropertyValue> property : node.properties.entrySet()) {
                if (property.getValue() == null) {
                    add(actions, "propdel", property.getKey(), url);
                } else {
                    add(actions, "propsetf", property.getKey(), temporaryFile(property.getValue().getBytes()).getPath(), url);
                }
            }
        }
        if (actions.isEmpty()) {
            // an empty revision: a property set and removed again on the root
            add(actions, "propset", "empty-commit", "*", root);
            add(actions, "propdel", "empty-commit", root);
        }
        StringBuilder arguments = new StringBuilder();
        for (String action : actions) {
            arguments.append(action).append('\n');
        }
        List<String> command = SVNRepository.command("svnmucc", "-F",
                temporaryFile(message.getBytes(StandardCharsets.UTF_8)).getPath());
        for (String name : revisionProperties.nameSet()) {
            if (!name.startsWith("svn:")) {
                command.add("--with-revprop");
                command.add(name + "=" + revisionProperties.getStringValue(name));
            }
        }
        command.add("-X");
        command.add(temporaryFile(arguments.toString().getBytes(StandardCharsets.UTF_8)).getPath());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        repository.runClient(command, out, null);
        Matcher matcher = MUCC_REVISION.matcher(out.toString());
        if (!matcher.find()) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, "No revision committed: " + out));
        }
        return Long.parseLong(matcher.group(1));
    }

    private static void add(List<String> actions, String... words) {
        for (String word : words) {
            actions.add(word);
        }
    }

    /** Commits to a local repository by loading a one-revision dump. */
    private long load(File local) throws SVNException {
        long youngest = repository.getLatestRevision();
        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        write(dump, "SVN-fs-dump-format-version: 2\n\n");
        SVNProperties revisionProps = new SVNProperties();
        for (String name : revisionProperties.nameSet()) {
            revisionProps.put(name, revisionProperties.getSVNPropertyValue(name));
        }
        revisionProps.put(SVNRevisionProperty.LOG, message);
        if (!revisionProps.containsName(SVNRevisionProperty.AUTHOR)) {
            revisionProps.put(SVNRevisionProperty.AUTHOR, localAuthor());
        }
        if (!revisionProps.containsName(SVNRevisionProperty.DATE)) {
            revisionProps.put(SVNRevisionProperty.DATE, SVNDate.formatDate(new Date(), false));
        }
        byte[] revisionBlock = propertyBlock(revisionProps.asMap());
        write(dump, "Revision-number: " + (youngest + 1) + "\nProp-content-length: " + revisionBlock.length
                + "\nContent-length: " + revisionBlock.length + "\n\n");
        dump.write(revisionBlock, 0, revisionBlock.length);
        write(dump, "\n");
        for (Node node : nodes.values()) {
            writeNode(dump, local, node, youngest);
        }
        File dumpFile = temporaryFile(dump.toByteArray());
        List<String> command = SVNRepository.command("svnadmin", "load", local.getPath());
        if (repository.isHooksEnabled()) {
            command.add("--use-pre-commit-hook");
            command.add("--use-post-commit-hook");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SVNRepository.check(SVNCommandLine.run(command, null, out, null, dumpFile));
        Matcher matcher = LOAD_REVISION.matcher(out.toString());
        long revision = -1;
        while (matcher.find()) {
            revision = Long.parseLong(matcher.group(1));
        }
        return revision >= 0 ? revision : repository.getLatestRevision();
    }

    /** The author of local commits: the session's user name, else the system user. */
    @Nullable
    private String localAuthor() {
        ISVNAuthenticationManager manager = repository.getAuthenticationManager();
        if (manager != null) {
            try {
                SVNAuthentication authentication = manager.getFirstAuthentication(ISVNAuthenticationManager.USERNAME,
                        repository.getLocation().toString(), repository.getLocation());
                if (authentication != null && authentication.getUserName() != null) {
                    return authentication.getUserName();
                }
            } catch (SVNAuthenticationException e) {
                // no user name: the system user below
            } catch (SVNException e) {
                // no user name: the system user below
            }
        }
        return System.getProperty("user.name");
    }

    private void writeNode(ByteArrayOutputStream dump, File local, Node node, long youngest) throws SVNException {
        if (node.deleted && !node.added) {
            write(dump, "Node-path: " + node.path + "\nNode-action: delete\n\n\n");
            return;
        }
        boolean plainAdd = node.added && node.copyPath == null;
        byte[] props = null;
        if (plainAdd || !node.properties.isEmpty()) {
            Map<String, SVNPropertyValue> all = new LinkedHashMap<String, SVNPropertyValue>();
            if (!plainAdd) {
                // the base is the copy source of the node or of its nearest copied parent
                String basePath = node.path;
                long baseRevision = youngest;
                for (String path = node.path; ; path = SVNPathUtil.removeTail(path)) {
                    Node copied = nodes.get(path);
                    if (copied != null && copied.added && copied.copyPath != null) {
                        basePath = copied.copyPath + node.path.substring(path.length());
                        baseRevision = copied.copyRevision >= 0 ? copied.copyRevision : youngest;
                        break;
                    }
                    if (path.isEmpty()) {
                        break;
                    }
                }
                all.putAll(baseProperties(local, basePath, baseRevision).asMap());
            }
            for (Map.Entry<String, SVNPropertyValue> property : node.properties.entrySet()) {
                if (property.getValue() == null) {
                    all.remove(property.getKey());
                } else {
                    all.put(property.getKey(), property.getValue());
                }
            }
            props = propertyBlock(all);
        }
        byte[] text = null;
        if (node.text != null) {
            text = SVNFileUtil.readFully(node.text);
        } else if (plainAdd && node.kind == SVNNodeKind.FILE) {
            text = new byte[0];
        }
        if (!node.added && props == null && text == null) {
            return;
        }
        StringBuilder header = new StringBuilder("Node-path: ").append(node.path).append('\n');
        if (node.kind != null) {
            header.append("Node-kind: ").append(node.kind == SVNNodeKind.DIR ? "dir" : "file").append('\n');
        }
        header.append("Node-action: ").append(node.deleted ? "replace" : node.added ? "add" : "change").append('\n');
        if (node.added && node.copyPath != null) {
            header.append("Node-copyfrom-rev: ").append(node.copyRevision >= 0 ? node.copyRevision : youngest).append('\n');
            header.append("Node-copyfrom-path: ").append(node.copyPath).append('\n');
        }
        int length = 0;
        if (props != null) {
            header.append("Prop-content-length: ").append(props.length).append('\n');
            length += props.length;
        }
        if (text != null) {
            header.append("Text-content-length: ").append(text.length).append('\n');
            length += text.length;
        }
        header.append("Content-length: ").append(length).append("\n\n");
        write(dump, header.toString());
        if (props != null) {
            dump.write(props, 0, props.length);
        }
        if (text != null) {
            dump.write(text, 0, text.length);
        }
        write(dump, "\n\n");
    }

    @NotNull
    private SVNProperties baseProperties(File local, String path, long revision) throws SVNException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SVNRepository.check(SVNCommandLine.run(SVNRepository.command("svnlook", "proplist", "-v", "--xml",
                "-r", Long.toString(revision), local.getPath(), path.isEmpty() ? "/" : path), null, out, null));
        SVNProperties properties = new SVNProperties();
        Document document = SVNCommandLine.parseXml(out.toByteArray());
        SVNCommandLine.readProperties(document.getDocumentElement(), properties);
        return properties;
    }

    @NotNull
    private static byte[] propertyBlock(Map<String, SVNPropertyValue> properties) {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        for (Map.Entry<String, SVNPropertyValue> property : properties.entrySet()) {
            if (property.getValue() == null) {
                continue;
            }
            byte[] name = property.getKey().getBytes(StandardCharsets.UTF_8);
            byte[] value = property.getValue().getBytes();
            write(block, "K " + name.length + "\n");
            block.write(name, 0, name.length);
            write(block, "\nV " + value.length + "\n");
            block.write(value, 0, value.length);
            write(block, "\n");
        }
        write(block, "PROPS-END\n");
        return block.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }
}
