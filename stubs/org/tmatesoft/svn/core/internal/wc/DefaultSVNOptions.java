// Stands in for the SVN library's class DefaultSVNOptions.
package org.tmatesoft.svn.core.internal.wc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.io.ISVNTunnelProvider;
import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * Options from a Subversion configuration directory (its "config" file). It is also the tunnel
 * provider: svn+ssh tunnels are set up by the tools from the same directory.
 */
public class DefaultSVNOptions implements ISVNOptions, ISVNTunnelProvider {

    private final File configDirectory;
    private Map<String, Map<String, String>> config;

    /** Options from the default configuration directory. */
    public DefaultSVNOptions() {
        this(null, true);
    }

    public DefaultSVNOptions(@Nullable File configDirectory, boolean readOnly) {
        this.configDirectory = configDirectory != null ? configDirectory : SVNWCUtil.getDefaultConfigurationDirectory();
    }

    @NotNull
    public File getConfigDirectory() {
        return configDirectory;
    }

    /**
     * Adds to target (a new map when null) the [auto-props] whose file pattern matches the file
     * name, when [miscellany] enable-auto-props is yes. A line "*.txt = svn:eol-style=native;a=b"
     * gives two properties; ";;" stands for a ';' inside a value.
     */
    public Map applyAutoProperties(File file, Map target) {
        Map result = target != null ? target : new HashMap();
        Map<String, Map<String, String>> sections = getConfig();
        Map<String, String> misc = sections.get("miscellany");
        String enabled = misc == null ? null : misc.get("enable-auto-props");
        if (enabled == null || !enabled.trim().matches("(?i)yes|true|on|1")) {
            return result;
        }
        Map<String, String> autoProps = sections.get("auto-props");
        if (autoProps == null) {
            return result;
        }
        for (Map.Entry<String, String> entry : autoProps.entrySet()) {
            if (!globToPattern(entry.getKey()).matcher(file.getName()).matches()) {
                continue;
            }
            for (String property : entry.getValue().replace(";;", "\u0000").split(";")) {
                property = property.replace('\u0000', ';');
                int eq = property.indexOf('=');
                String name = (eq < 0 ? property : property.substring(0, eq)).trim();
                if (name.length() > 0) {
                    String value = eq < 0 ? "" : property.substring(eq + 1).trim();
                    // flag properties are stored as "*"
                    boolean flag = "svn:executable".equals(name) || "svn:needs-lock".equals(name) || "svn:special".equals(name);
                    result.put(name, flag && value.isEmpty() ? "*" : value);
                }
            }
        }
        return result;
    }

    private static Pattern globToPattern(String glob) {
        StringBuilder regex = new StringBuilder();
        for (char c : glob.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else if (c == '[' || c == ']') {
                regex.append(c);
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString());
    }

    /** Reads the "config" file as sections of key/value pairs; a missing file gives none. */
    private synchronized Map<String, Map<String, String>> getConfig() {
        if (config != null) {
            return config;
        }
        config = new HashMap<String, Map<String, String>>();
        File file = new File(configDirectory, "config");
        if (!file.isFile()) {
            return config;
        }
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Map<String, String> section = null;
            for (String line; (line = reader.readLine()) != null; ) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) {
                    continue;
                }
                if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                    section = new LinkedHashMap<String, String>();
                    config.put(trimmed.substring(1, trimmed.length() - 1).trim(), section);
                } else if (section != null) {
                    int eq = trimmed.indexOf('=');
                    if (eq > 0) {
                        section.put(trimmed.substring(0, eq).trim(), trimmed.substring(eq + 1).trim());
                    }
                }
            }
        } catch (IOException e) {
            // an unreadable file counts as an empty one
        }
        return config;
    }
}
