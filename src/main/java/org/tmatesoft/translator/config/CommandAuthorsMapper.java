/*
 * Maps authors by running an external program. The request goes to the program's standard input,
 * one value per line, and the answer comes from its non-blank output lines. Short-name lookups
 * send a name and an email and take the first non-blank line. Ident lookups send only a name and
 * expect a name line followed by an email line. When the program gives no usable answer, except an
 * empty short-name reply, the call goes to the fallback mapper, or returns null when there is
 * none.
 */
package org.tmatesoft.translator.config;

import com.bridge.core.lib.translation.SearchOrder;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.PlatformEnvironment;

public class CommandAuthorsMapper implements SearchOrder {

    @NotNull
    private final ProcessCommand command;
    @Nullable
    private final SearchOrder fallback;
    @NotNull
    private final String encoding;
    @NotNull
    private final File workingDir;

    public CommandAuthorsMapper(@NotNull File workingDir, @NotNull ProcessCommand command, @Nullable String encoding, @Nullable SearchOrder fallback) {
        this.workingDir = workingDir;
        this.command = command;
        // Falls back to UTF-8 when no encoding is configured, and is passed to every program run.
        this.encoding = encoding == null ? "UTF-8" : encoding;
        this.fallback = fallback;
    }

    @Override
    public String getShortName(PersonIdent ident) {
        if (ident == null) {
            return fallbackShortName(ident);
        }

        StringBuilder inputText = new StringBuilder();

        String name;
        // A missing or blank name becomes "anonymous" and, below, a missing or blank email becomes
        // "none", so the program always receives exactly two lines.
        if (ident.getName() != null && !"".equals(ident.getName().trim())) {
            name = ident.getName();
        } else {
            name = "anonymous";
        }
        inputText.append(name);
        inputText.append(FileUtils.lineSeparator());

        String email;
        if (ident.getEmailAddress() != null && !"".equals(ident.getEmailAddress().trim())) {
            email = ident.getEmailAddress();
        } else {
            email = "none";
        }
        inputText.append(email);
        inputText.append(FileUtils.lineSeparator());

        AppLogger.getLogger().info("Fetching short name by running '%s'", command.getPath());
        AppLogger.getLogger().info("name='%s', email='%s'", name, email);

        String output = PlatformEnvironment.runCommandForOutput(command.getPath(),
                command.getArguments(), inputText.toString(), encoding, Collections.<String, String>emptyMap(), workingDir);

        if (output == null) {
            AppLogger.getLogger().info("Output is null.");
            return fallbackShortName(ident);
        }

        // Splits on single CR or LF characters, so a CRLF reply yields empty pieces between lines,
        // and the blank check below skips them. Example: "jdoe\r\n" gives the short name "jdoe".
        String[] lines = output.split("[\r\n]");

        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null && lines[i].trim().length() > 0) {
                AppLogger.getLogger().info("shortname='%s'", lines[i].trim());
                return lines[i].trim();
            }
        }

        // An all-blank reply returns null directly, without asking the fallback.
        AppLogger.getLogger().info("Output is empty.");
        return null;
    }

    @Override
    public PersonIdent getPersonIdent(String name, String email, Date date) {
        if (name == null) {
            return fallbackIdent(name, email, date);
        }

        // The trimmed name, or "anonymous" when it is blank, serves both as the program input and
        // as the name handed to the fallback below.
        String nameToUse = name.trim();
        if ("".equals(nameToUse)) {
            nameToUse = "anonymous";
        }

        StringBuilder inputText = new StringBuilder();

        inputText.append(nameToUse);
        inputText.append(FileUtils.lineSeparator());

        AppLogger.getLogger().info("Fetching Git ident by running '%s'", command.getPath());
        AppLogger.getLogger().info("name='%s'", nameToUse);

        String output = PlatformEnvironment.runCommandForOutput(command.getPath(),
                command.getArguments(), inputText.toString(), encoding, Collections.<String, String>emptyMap(), workingDir);

        if (output == null) {
            AppLogger.getLogger().info("Output is null.");
            return fallbackIdent(nameToUse, email, date);
        }

        String[] lines = output.split("[\r\n]");
        
        String resultName = null, resultEmail = null;

        // Takes the first non-blank line as the name and the next non-blank line as the email, and
        // ignores later lines. Example: lines "A", "", "B", "C" give name A and email B.
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null && lines[i].trim().length() > 0) {
            	if (resultName == null) {
            		AppLogger.getLogger().info("name='%s'", lines[i].trim());
            		resultName = lines[i].trim();
            	} else if (resultEmail == null){
            		AppLogger.getLogger().info("email='%s'", lines[i].trim());
            		resultEmail = lines[i].trim();
            		break;
            	}
            }
        }
        
        if (resultName == null || "".equals(resultName.trim())) {
            AppLogger.getLogger().info("Output is empty.");
            return fallbackIdent(nameToUse, email, date);
        } 
        
        // A reply with a name but no email line counts as a failure: the full output is logged and
        // the call goes to the fallback.
        if (resultEmail == null || "".equals(resultEmail.trim())) {
        	AppLogger.getLogger().info("Output has no email:");
        	AppLogger.getLogger().info(output);
        	return fallbackIdent(nameToUse, email, date);
        }

        // The ident keeps the caller's date but always uses the UTC time zone.
        PersonIdent ident = new PersonIdent(resultName, resultEmail, date, TimeZone.getTimeZone("UTC"));
        return ident;
    }

	private PersonIdent fallbackIdent(String name, String email, Date date) {
        return fallback != null ? fallback.getPersonIdent(name, email, date) : null;
    }

    public String fallbackShortName(PersonIdent ident) {
        return fallback != null ? fallback.getShortName(ident) : null;
    }
}
