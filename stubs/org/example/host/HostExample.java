// Example of the host's part for the plug-in: makes the stand-in services, creates the plug-in's modules as its descriptor declares, enables it and serves its servlets and REST resource on localhost.
package org.example.host;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.BeforePluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.model.WebPanel;
import com.atlassian.stash.nav.NavBuilder;
import com.atlassian.stash.project.Project;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.Permission;
import com.atlassian.stash.util.PageRequestImpl;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCInstantiatedComponentProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.http.HttpServlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.example.host.services.GitReceive;
import org.example.host.services.HostApplication;
import org.example.host.services.HostEvents;
import org.example.host.services.HostLicences;
import org.example.host.services.HostMail;
import org.example.host.services.HostRepositories;
import org.example.host.services.HostRest;
import org.example.host.services.HostScheduler;
import org.example.host.services.HostSettings;
import org.example.host.services.HostTemplates;
import org.example.host.services.HostUsers;
import org.example.host.services.MemoryActiveObjects;
import org.example.host.services.ServletBridge;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Usage: {@code HostExample [HOME_DIR [PORT]]} (defaults: example-home, 7990). Starts a host on
 * http://localhost:PORT with user admin (password admin), project PROJ and repository repo, and
 * the plug-in enabled: its servlets under /plugins/servlet, its REST resource under /rest, and the
 * host's own REST actions under /rest/api and /rest/branch-utils (see {@link HostRest}).
 */
public class HostExample {
    private final List<Object> instances = new ArrayList<Object>();
    private final List<String> componentClasses = new ArrayList<String>();
    private final Map<String, HttpServlet> servlets = new LinkedHashMap<String, HttpServlet>();
    private final Map<WebPanel, Condition> panels = new LinkedHashMap<WebPanel, Condition>();
    private final Map<WebPanel, String> panelLocations = new LinkedHashMap<WebPanel, String>();
    private final List<com.atlassian.stash.hook.PreReceiveHook> hooks = new ArrayList<com.atlassian.stash.hook.PreReceiveHook>();

    public static void main(String[] args) throws Exception {
        File home = new File(args.length > 0 ? args[0] : "example-home").getAbsoluteFile();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 7990;
        new HostExample().start(home, port);
    }

    private void start(File home, int port) throws Exception {
        String baseUrl = "http://localhost:" + port;
        Element descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(getClass().getClassLoader().getResourceAsStream("atlassian-plugin.xml")).getDocumentElement();
        final String pluginKey = descriptor.getAttribute("key");

        // The host's services.
        HostEvents events = new HostEvents();
        HostRepositories repositories = new HostRepositories(new File(home, "shared/data/repositories"), events);
        HostUsers users = new HostUsers(baseUrl);
        HostScheduler scheduler = new HostScheduler();
        HostTemplates templates = new HostTemplates(getClass().getClassLoader(), pluginKey);
        Collections.addAll(instances, repositories, repositories.getProjectService(), events, users, scheduler, templates,
                new HostApplication(home, baseUrl, repositories), new HostSettings(), new HostMail(new File(home, "mail")),
                new HostLicences(pluginKey, baseUrl, events), new MemoryActiveObjects(), new NavBuilder(baseUrl));
        users.addUser("admin", "Administrator", "admin@localhost", "admin", Permission.SYS_ADMIN);
        Project project = repositories.createProject("PROJ", "Project");
        repositories.createRepository(project, "repo");

        // The plug-in's modules, as its descriptor declares them.
        for (Element e : elements(descriptor, "resource")) {
            if ("i18n".equals(e.getAttribute("type"))) {
                templates.addI18nBundle(e.getAttribute("location"));
            }
        }
        for (Element e : elements(descriptor, "web-resource")) {
            for (Element resource : elements(e, "resource")) {
                templates.addSoyResource(e.getAttribute("key"), resource.getAttribute("location"));
            }
        }
        for (Element e : elements(descriptor, "component")) {
            componentClasses.add(e.getAttribute("class"));
        }
        for (String className : componentClasses) {
            create(className);
        }
        for (Element e : elements(descriptor, "servlet")) {
            HttpServlet servlet = (HttpServlet) create(e.getAttribute("class"));
            ServletBridge.init(servlet, e.getAttribute("key"));
            for (Element pattern : elements(e, "url-pattern")) {
                servlets.put("/plugins/servlet" + pattern.getTextContent().trim().replaceAll("/?\\*$", ""), servlet);
            }
        }
        for (Element e : elements(descriptor, "repository-hook")) {
            hooks.add((com.atlassian.stash.hook.PreReceiveHook) create(e.getAttribute("class")));
        }
        for (Element e : elements(descriptor, "web-panel")) {
            List<Element> condition = elements(e, "condition");
            // Only the first direct condition child is used; its invert attribute and any nested
            // conditions element are ignored. The plug-in framework differs: it combines all of a
            // panel's conditions.
            Condition c = condition.isEmpty() ? null : (Condition) create(condition.get(0).getAttribute("class"));
            if (c != null) {
                // The condition gets an empty map here, while the plug-in framework passes it the
                // param children declared under its condition element.
                c.init(Collections.<String, String>emptyMap());
            }
            WebPanel panel = (WebPanel) create(e.getAttribute("class"));
            panels.put(panel, c);
            panelLocations.put(panel, e.getAttribute("location"));
        }
        for (Object instance : new ArrayList<Object>(instances)) {
            if (HostEvents.isListener(instance)) {
                events.register(instance);
            }
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> handle(exchange, users, repositories, baseUrl));
        for (Element e : elements(descriptor, "rest")) {
            // Jersey finds the resources in the declared packages; the host creates them.
            List<String> packages = new ArrayList<String>();
            DefaultResourceConfig resources = new DefaultResourceConfig();
            resources.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
            resources.getSingletons().add(new org.example.host.services.JsonBodyReader());
            for (Element p : elements(e, "package")) {
                packages.add(p.getTextContent().trim());
                resources.getClasses().addAll(resourceClasses(p.getTextContent().trim()));
            }
            final HttpHandler rest = ContainerFactory.createContainer(HttpHandler.class,
                    resources, new IoCComponentProviderFactory() {
                        public IoCComponentProvider getComponentProvider(Class<?> c) {
                            return getComponentProvider(null, c);
                        }

                        public IoCComponentProvider getComponentProvider(ComponentContext context, final Class<?> c) {
                            return !packages.contains(c.getPackage().getName()) ? null : new IoCInstantiatedComponentProvider() {
                                public Object getInstance() {
                                    try {
                                        return create(c.getName());
                                    } catch (Exception ex) {
                                        throw new IllegalStateException("Cannot create " + c.getName() + ": " + ex, ex);
                                    }
                                }

                                public Object getInjectableInstance(Object o) {
                                    return o;
                                }
                            };
                        }
                    });
            server.createContext("/rest" + e.getAttribute("path") + "/" + e.getAttribute("version"), exchange -> {
                users.setRequestUser(authenticate(exchange, users));
                rest.handle(exchange);
            });
        }

        // Enables the plug-in, then serves it until the process ends.
        Plugin plugin = () -> pluginKey;
        events.publish(new PluginEnabledEvent(plugin));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            new LinkedHashSet<HttpServlet>(servlets.values()).forEach(HttpServlet::destroy);
            events.publish(new BeforePluginDisabledEvent(plugin));
            scheduler.shutdown();
            server.stop(0);
        }));
        server.start();
        System.out.println("Host started at " + baseUrl + " (user admin, password admin), home " + home);
    }

    /** The host's pages: index, login, a repository with the plug-in's panels, the plug-in's servlets and the host's REST actions. */
    private void handle(HttpExchange exchange, HostUsers users, HostRepositories repositories, String baseUrl) throws IOException {
        users.setRequestUser(authenticate(exchange, users));
        String path = exchange.getRequestURI().getPath();
        for (Map.Entry<String, HttpServlet> servlet : servlets.entrySet()) {
            if (path.equals(servlet.getKey()) || path.startsWith(servlet.getKey() + "/")) {
                ServletBridge.serve(servlet.getValue(), baseUrl, servlet.getKey(), exchange);
                return;
            }
        }
        if (path.startsWith("/rest/")) {
            HostRest.serve(exchange, repositories, users);
            return;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><body>\n");
        String[] parts = path.split("/");
        if (parts.length > 3 && parts[1].equals("scm") && repositories.getBySlug(parts[2], parts[3].replaceAll("\\.git$", "")) != null) {
            // Git pushes over smart HTTP: /scm/PROJECT/slug.git/...
            if (!users.isAuthenticated()) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"host\"");
                send(exchange, 401, "Log in, please.");
            } else {
                GitReceive.serve(exchange, repositories.getBySlug(parts[2], parts[3].replaceAll("\\.git$", "")), repositories, hooks);
            }
            return;
        }
        if (path.equals("/login")) {
            if (!users.isAuthenticated()) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"host\"");
                send(exchange, 401, "Log in, please.");
                return;
            }
            String query = exchange.getRequestURI().getRawQuery();
            String next = query != null && query.startsWith("next=") ? URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8) : "/";
            exchange.getResponseHeaders().set("Location", next);
            send(exchange, 302, "");
            return;
        } else if (path.equals("/")) {
            html.append("<h1>Repositories</h1>\n<ul>\n");
            for (Repository r : repositories.findAll(new PageRequestImpl(0, 1000)).getValues()) {
                String at = "/projects/" + r.getProject().getKey() + "/repos/" + r.getSlug();
                html.append("<li><a href=\"").append(at).append("\">").append(r).append("</a>: <a href=\"/plugins/servlet/svn")
                        .append(at).append("\">mirror</a></li>\n");
            }
            html.append("</ul>\n<p><a href=\"/plugins/servlet/svn\">Mirror administration</a></p>\n");
        } else if (parts.length == 5 && parts[1].equals("projects") && parts[3].equals("repos")
                && repositories.getBySlug(parts[2], parts[4]) != null) {
            Repository repository = repositories.getBySlug(parts[2], parts[4]);
            Map<String, Object> context = Collections.<String, Object>singletonMap("repository", repository);
            html.append("<h1>").append(repository).append("</h1>\n");
            for (Map.Entry<WebPanel, Condition> panel : panels.entrySet()) {
                // The empty-repository location applies to empty repositories alone.
                boolean applies = !panelLocations.get(panel.getKey()).equals("repository.empty") || repositories.isEmpty(repository);
                if (applies && (panel.getValue() == null || panel.getValue().shouldDisplay(context))) {
                    html.append(panel.getKey().getHtml(context)).append('\n');
                }
            }
        } else {
            send(exchange, 404, "Not found: " + path);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
        send(exchange, 200, html.append("</body></html>\n").toString());
    }

    private static com.atlassian.stash.user.StashUser authenticate(HttpExchange exchange, HostUsers users) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        // Each request is authenticated only by its own Basic header, and no session is kept, so a
        // browser stays logged in only while it resends that header. The host being imitated also
        // keeps a logged-in session.
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 ? users.authenticate(credentials[0], credentials[1]) : null;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    /**
     * Returns the instance of this class, creating it once through its widest public constructor;
     * each parameter is a host service or a plug-in component of a fitting type.
     */
    private Object create(String className) throws Exception {
        Class<?> type = Class.forName(className);
        Object existing = find(type);
        if (existing != null) {
            return existing;
        }
        Constructor<?> widest = null;
        for (Constructor<?> constructor : type.getConstructors()) {
            if (widest == null || constructor.getParameterCount() > widest.getParameterCount()) {
                widest = constructor;
            }
        }
        if (widest == null) {
            throw new IllegalStateException("No public constructor in " + className);
        }
        Object[] args = new Object[widest.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> parameter = widest.getParameterTypes()[i];
            args[i] = find(parameter);
            for (int c = 0; args[i] == null && c < componentClasses.size(); c++) {
                if (parameter.isAssignableFrom(Class.forName(componentClasses.get(c)))) {
                    args[i] = create(componentClasses.get(c));
                }
            }
            if (args[i] == null) {
                throw new IllegalStateException("Nothing provides " + parameter.getName() + " for " + className);
            }
        }
        Object instance = widest.newInstance(args);
        instances.add(instance);
        return instance;
    }

    /** The classes of the package marked with @Path, from a folder or a jar of the class path. */
    private static List<Class<?>> resourceClasses(String packageName) throws Exception {
        List<Class<?>> result = new ArrayList<Class<?>>();
        String path = packageName.replace('.', '/');
        for (URL url : Collections.list(HostExample.class.getClassLoader().getResources(path))) {
            List<String> names = new ArrayList<String>();
            if (url.getProtocol().equals("jar")) {
                try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        names.add(entry.getName());
                    }
                }
            } else {
                for (String name : new File(url.toURI()).list()) {
                    names.add(path + "/" + name);
                }
            }
            for (String name : names) {
                if (name.startsWith(path + "/") && name.endsWith(".class") && name.indexOf('/', path.length() + 1) < 0) {
                    Class<?> c = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'));
                    if (c.isAnnotationPresent(javax.ws.rs.Path.class)) {
                        result.add(c);
                    }
                }
            }
        }
        return result;
    }

    private Object find(Class<?> type) {
        for (Object instance : instances) {
            if (type.isInstance(instance)) {
                return instance;
            }
        }
        return null;
    }

    private static List<Element> elements(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(name)) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }
}
