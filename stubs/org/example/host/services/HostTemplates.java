// Stand-in for the host's template renderers, translated texts and page resources: finds the named template among the plug-in's resources and outputs its name and data plainly.
package org.example.host.services;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A template is rendered as a plain HTML page with its name and its data, one entry a line.
 * Templates of the plug-in's web resources must exist: a soy template "ns.name" is declared by
 * {@code {namespace ns}} and {@code {template .name}} in one of the module's soy files; other
 * templates are resources under their own name. Templates of other modules are the host's own
 * pages and are rendered the same way.
 */
public class HostTemplates implements SoyTemplateRenderer, TemplateRenderer, I18nResolver, PageBuilderService {
    private static final Pattern NAMESPACE = Pattern.compile("\\{namespace\\s+([\\w.]+)");
    private static final Pattern TEMPLATE = Pattern.compile("\\{template\\s+\\.([\\w]+)");

    private final ClassLoader classLoader;
    private final String pluginKey;
    private final Map<String, List<String>> soyResources = new HashMap<String, List<String>>();
    private final List<String> i18nBundles = new ArrayList<String>();

    public HostTemplates(ClassLoader classLoader, String pluginKey) {
        this.classLoader = classLoader;
        this.pluginKey = pluginKey;
    }

    /** Declares a soy file of a web resource module of the plug-in. */
    public void addSoyResource(String moduleKey, String location) {
        soyResources.computeIfAbsent(pluginKey + ":" + moduleKey, k -> new ArrayList<String>()).add(location);
    }

    /** Declares a properties bundle of translated texts (base name without ".properties"). */
    public void addI18nBundle(String baseName) {
        i18nBundles.add(baseName);
    }

    public void render(Appendable out, String moduleKey, String templateName, Map<String, Object> data) throws SoyException {
        render(out, moduleKey, templateName, data, new HashMap<String, Object>());
    }

    public void render(Appendable out, String moduleKey, String templateName, Map<String, Object> data, Map<String, Object> injectedData) throws SoyException {
        if (moduleKey.startsWith(pluginKey + ":") && !hasSoyTemplate(moduleKey, templateName)) {
            throw new SoyException("No template '" + templateName + "' in module " + moduleKey);
        }
        try {
            writePage(out, templateName, data);
        } catch (IOException e) {
            throw new SoyException(e);
        }
    }

    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        if (classLoader.getResource(templateName) == null) {
            throw new IOException("No template '" + templateName + "' among the plug-in's resources");
        }
        writePage(writer, templateName, context);
    }

    private boolean hasSoyTemplate(String moduleKey, String templateName) {
        List<String> locations = soyResources.get(moduleKey);
        if (locations == null) {
            return false;
        }
        for (String location : locations) {
            String text = read(location);
            Matcher namespace = NAMESPACE.matcher(text);
            if (text.isEmpty() || !namespace.find()) {
                continue;
            }
            Matcher template = TEMPLATE.matcher(text);
            while (template.find()) {
                if ((namespace.group(1) + "." + template.group(1)).equals(templateName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String read(String location) {
        try (InputStream in = classLoader.getResourceAsStream(location)) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static void writePage(Appendable out, String templateName, Map<String, Object> data) throws IOException {
        out.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(escape(templateName))
                .append("</title></head><body>\n<h1>").append(escape(templateName)).append("</h1>\n<dl>\n");
        Map<String, Object> sorted = new TreeMap<String, Object>();
        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                sorted.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        for (Map.Entry<String, Object> entry : sorted.entrySet()) {
            out.append("<dt>").append(escape(entry.getKey())).append("</dt><dd>").append(escape(text(entry.getValue(), 0))).append("</dd>\n");
        }
        out.append("</dl>\n</body></html>\n");
    }

    /**
     * A value's text: arrays, collections and maps list their elements, objects with no text of
     * their own list their fields (to a depth of three), others print as they do.
     */
    private static String text(Object value, int depth) {
        List<String> parts = new ArrayList<String>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                parts.add(text(Array.get(value, i), depth + 1));
            }
            return parts.toString();
        } else if (value instanceof Iterable) {
            for (Object element : (Iterable<?>) value) {
                parts.add(text(element, depth + 1));
            }
            return parts.toString();
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                parts.add(entry.getKey() + "=" + text(entry.getValue(), depth + 1));
            }
            return "{" + String.join(", ", parts) + "}";
        }
        try {
            if (value == null || depth > 2 || value.getClass().getMethod("toString").getDeclaringClass() != Object.class) {
                return String.valueOf(value);
            }
            for (Class<?> c = value.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        parts.add(field.getName() + "=" + text(field.get(value), depth + 1));
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            return String.valueOf(value);
        }
        return value.getClass().getSimpleName() + "{" + String.join(", ", parts) + "}";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The text under this key in the plug-in's bundles, formatted with the arguments; the key when none has it. */
    public String getText(String key, Serializable... arguments) {
        for (String baseName : i18nBundles) {
            try {
                return MessageFormat.format(ResourceBundle.getBundle(baseName, java.util.Locale.ROOT, classLoader).getString(key), (Object[]) arguments);
            } catch (MissingResourceException e) {
                // try the next bundle
            }
        }
        return key;
    }

    /** Pages here are plain: the contexts a page requires are accepted and add nothing. */
    public WebResourceAssembler assembler() {
        final RequiredResources resources = new RequiredResources() {
            public RequiredResources requireContext(String context) {
                return this;
            }
        };
        return () -> resources;
    }
}
