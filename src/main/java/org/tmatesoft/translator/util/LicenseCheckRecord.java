/*
 * Persists the last licence check of one repository as a properties file and reads it back. A
 * caller sets violations, stamped with the current time unless a date is given, and calls save. A
 * later acquire restores the date and a list of violations rebuilt from each stored type and
 * message. Both sides handle the file as UTF-8 text through character streams, so non-ASCII
 * messages survive the round trip.
 */
package org.tmatesoft.translator.util;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.crypto.LicenseViolation;
import org.tmatesoft.translator.crypto.ViolationType;

/**
 * The outcome of the last licence check of one repository, kept in a file: the date of the check
 * and the violations it found.
 */
public class LicenseCheckRecord {

    /**
     * Key holding the check time as milliseconds since the epoch, the value Date.getTime returns.
     */
    private static final String CHECK_DATE = "check.date";
    /**
     * Key holding the violation count. It is also the prefix of the per-violation keys, so
     * violation 0 is stored under violations.0.type and violations.0.message.
     */
    private static final String COUNT = "violations";

    @NotNull
    private final File file;
    @Nullable
    private Date checkDate;
    @NotNull
    private List violations = Collections.emptyList();

    public LicenseCheckRecord(@NotNull File file) {
        this.file = file;
    }

    /**
     * Reads the stored record, so the last check's date and violations are known; a missing or
     * unreadable file leaves the record empty.
     */
    public void acquire() {
        // An absent path, or a directory, keeps the current fields as they are.
        if (!file.isFile()) {
            return;
        }
        Properties properties = new Properties();
        try {
            // Decodes the bytes as UTF-8 before loading, because save encodes the stored text that
            // way; loading from a raw stream would read it as ISO-8859-1.
            properties.load(new StringReader(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            // A read failure also keeps the current fields unchanged.
            return;
        }
        String date = properties.getProperty(CHECK_DATE);
        checkDate = date == null ? null : new Date(Long.parseLong(date));
        List read = new ArrayList();
        // A missing count reads as 0 and yields an empty list; with a count of 2 the loop reads
        // indices 0 and 1.
        int count = Integer.parseInt(properties.getProperty(COUNT, "0"));
        for (int i = 0; i < count; i++) {
            // The type is stored by enum constant name, which is what save writes with name().
            ViolationType type = ViolationType.valueOf(properties.getProperty(COUNT + "." + i + ".type"));
            //noinspection unchecked
            read.add(new LicenseViolation(type, "%s", properties.getProperty(COUNT + "." + i + ".message", "")));
        }
        // The field is replaced only after every entry has been read.
        violations = read;
    }

    /**
     * Records violations found now.
     */
    public void setViolations(@NotNull List violations) {
        setViolations(violations, new Date());
    }

    public void setViolations(@NotNull List violations, @NotNull Date checkDate) {
        // Copies the list, so later changes to the caller's list do not reach the record.
        this.violations = new ArrayList(violations);
        this.checkDate = checkDate;
    }

    @NotNull
    public List getViolations() {
        // Returns the held list itself, not a copy.
        return violations;
    }

    @Nullable
    public Date getCheckDate() {
        return checkDate;
    }

    public void save() throws TranslatorException {
        Properties properties = new Properties();
        if (checkDate != null) {
            properties.setProperty(CHECK_DATE, String.valueOf(checkDate.getTime()));
        }
        properties.setProperty(COUNT, String.valueOf(violations.size()));
        for (int i = 0; i < violations.size(); i++) {
            // Every element must be a LicenseViolation, or this cast throws.
            LicenseViolation violation = (LicenseViolation) violations.get(i);
            properties.setProperty(COUNT + "." + i + ".type", violation.getType().name());
            properties.setProperty(COUNT + "." + i + ".message", violation.getMessage());
        }
        StringWriter text = new StringWriter();
        try {
            // store writes to a Writer, so non-ASCII characters stay as they are, and the UTF-8
            // encoding below keeps them intact for acquire.
            properties.store(text, "licence check");
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                // Creates missing parent directories so that the first save for a repository can
                // succeed.
                Files.createDirectories(parent.toPath());
            }
            // Replaces any existing file with the full new record.
            Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Wraps the IO error, naming the file path in the message.
            throw TranslatorException.wrap(e, "Failed to write licence check record '%s'", file);
        }
    }
}
