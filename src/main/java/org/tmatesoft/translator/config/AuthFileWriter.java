package org.tmatesoft.translator.config;

import java.io.File;
import java.io.UnsupportedEncodingException;

import com.shared.lib.core.errors.CoreException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.Messages;

/**
 * Brings the commented header of a generated file (authors, passwd, config) up to date after an
 * upgrade: a file that still starts with the header the old version wrote gets the new version's
 * header instead; the rest of the file, and any header the user changed, are kept.
 */
public class AuthFileWriter {

    private static final String ENCODING = "UTF-8";

    @NotNull
    private final File file;
    @NotNull
    private final String section;
    @NotNull
    private final Messages oldMessages;
    @NotNull
    private final Messages newMessages;
    @Nullable
    private final String oldHeader;

    /**
     * @param section   the name of the file's header in the messages, e.g. "authors"
     * @param oldHeader another header text the old version may have written, or null
     */
    public AuthFileWriter(@NotNull File file, @NotNull String section, @NotNull Messages oldMessages,
                          @NotNull Messages newMessages, @Nullable String oldHeader) {
        this.file = file;
        this.section = section;
        this.oldMessages = oldMessages;
        this.newMessages = newMessages;
        this.oldHeader = oldHeader;
    }

    /**
     * Replaces the old header with the new one. Returns true when the file was rewritten; a file
     * that cannot be read or written is left as it is and the failure is only logged.
     */
    public boolean write() {
        String newText = PasswordEncoder.encode(newMessages.getSectionHeader(section));
        try {
            String content = new String(FileUtils.readBytes(file), ENCODING);
            String[] candidates = {PasswordEncoder.encode(oldMessages.getSectionHeader(section)),
                    oldHeader == null ? "" : PasswordEncoder.encode(oldHeader)};
            for (String candidate : candidates) {
                if (candidate.length() > 0 && !candidate.equals(newText) && content.startsWith(candidate)) {
                    FileUtils.writeBytes(file, (newText + content.substring(candidate.length())).getBytes(ENCODING));
                    return true;
                }
            }
        } catch (CoreException e) {
            AppLogger.getLogger().info(e, "Failed to update header of '%s'", file);
        } catch (UnsupportedEncodingException e) {
            AppLogger.getLogger().info(e);
        }
        return false;
    }
}
