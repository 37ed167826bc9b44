// Stand-in for the host's servlet container: serves one HTTP exchange of the JDK's HTTP server through a servlet.
package org.example.host.services;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adapts an exchange to the servlet API's request and response with the members servlets here
 * use; the response is buffered and sent when the servlet returns.
 */
public final class ServletBridge {
    private ServletBridge() {
    }

    /** Initialises the servlet with a configuration of this name and no parameters, as the host does before serving it. */
    public static void init(HttpServlet servlet, String name) throws ServletException {
        final Config config = new Config(name);
        // Only the servlet name, the init parameters (there are none) and getMimeType are
        // answered; any other member of the config or context throws
        // UnsupportedOperationException, unlike a container's context.
        servlet.init((ServletConfig) Proxy.newProxyInstance(ServletBridge.class.getClassLoader(),
                new Class<?>[]{ServletConfig.class, ServletContext.class},
                (p, method, args) -> method.getName().equals("getServletContext") ? p : call(config, method, args)));
    }

    /**
     * Serves the exchange through the servlet. servletPath is the part of the path that selected
     * the servlet; the rest of the path is the path info.
     */
    public static void serve(HttpServlet servlet, String baseUrl, String servletPath, HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Request request = new Request(exchange, baseUrl, servletPath, body);
        Response response = new Response();
        try {
            servlet.service(request.proxy(), response.proxy());
        } catch (Exception e) {
            response.status = 500;
            response.body.reset();
            response.body.write(("Internal error: " + e).getBytes(StandardCharsets.UTF_8));
        }
        response.send(exchange);
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        Method own;
        try {
            own = target.getClass().getDeclaredMethod(method.getName(), method.getParameterTypes());
        } catch (NoSuchMethodException e) {
            // Request and response members that the classes below do not declare, such as
            // getSession or getCookies, throw here instead of working as they do in a servlet
            // container.
            throw new UnsupportedOperationException(method.getDeclaringClass().getSimpleName() + "." + method.getName());
        }
        try {
            own.setAccessible(true);
            return own.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** The servlet's configuration, which is also its context. */
    private static final class Config {
        private final String name;

        Config(String name) {
            this.name = name;
        }

        String getServletName() {
            return name;
        }

        String getInitParameter(String parameter) {
            return null;
        }

        java.util.Enumeration<String> getInitParameterNames() {
            return Collections.emptyEnumeration();
        }

        String getMimeType(String file) {
            return URLConnection.guessContentTypeFromName(file);
        }
    }

    private static final class Request {
        private final HttpExchange exchange;
        private final String baseUrl;
        private final String servletPath;
        private final byte[] body;
        private final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
        private final Map<String, Object> attributes = new HashMap<String, Object>();
        private String characterEncoding;

        Request(HttpExchange exchange, String baseUrl, String servletPath, byte[] body) {
            this.exchange = exchange;
            this.baseUrl = baseUrl;
            this.servletPath = servletPath;
            this.body = body;
            parse(exchange.getRequestURI().getRawQuery());
            String type = getContentType();
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        HttpServletRequest proxy() {
            return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                    (p, method, args) -> call(this, method, args));
        }

        private void parse(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                parameters.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
            }
        }

        String getMethod() {
            return exchange.getRequestMethod();
        }

        String getProtocol() {
            return exchange.getProtocol();
        }

        /**
         * The scheme is fixed to http, whatever the exchange used.
         */
        String getScheme() {
            return "http";
        }

        String getServerName() {
            return exchange.getLocalAddress().getHostString();
        }

        int getServerPort() {
            return exchange.getLocalAddress().getPort();
        }

        String getContextPath() {
            return "";
        }

        String getServletPath() {
            return servletPath;
        }

        String getRequestURI() {
            return exchange.getRequestURI().getRawPath();
        }

        StringBuffer getRequestURL() {
            return new StringBuffer(baseUrl).append(getRequestURI());
        }

        String getQueryString() {
            return exchange.getRequestURI().getRawQuery();
        }

        String getPathInfo() {
            String path = exchange.getRequestURI().getPath();
            return path.length() > servletPath.length() ? path.substring(servletPath.length()) : null;
        }

        String getHeader(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        java.util.Enumeration<String> getHeaders(String name) {
            List<String> values = exchange.getRequestHeaders().get(name);
            return Collections.enumeration(values == null ? Collections.<String>emptyList() : values);
        }

        java.util.Enumeration<String> getHeaderNames() {
            return Collections.enumeration(exchange.getRequestHeaders().keySet());
        }

        String getContentType() {
            return getHeader("Content-Type");
        }

        int getContentLength() {
            return body.length;
        }

        long getContentLengthLong() {
            return body.length;
        }

        /**
         * This stays null until the servlet sets it, whereas a container takes the charset from
         * the request's Content-Type header.
         */
        String getCharacterEncoding() {
            return characterEncoding;
        }

        void setCharacterEncoding(String encoding) {
            characterEncoding = encoding;
        }

        ServletInputStream getInputStream() {
            final ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                public int read() {
                    return in.read();
                }

                public int read(byte[] b, int off, int len) {
                    return in.read(b, off, len);
                }

                public boolean isFinished() {
                    return in.available() == 0;
                }

                public boolean isReady() {
                    return true;
                }

                public void setReadListener(ReadListener listener) {
                    throw new UnsupportedOperationException("setReadListener");
                }
            };
        }

        BufferedReader getReader() {
            // Without a set encoding the body is read as UTF-8, where the servlet specification's
            // default is ISO-8859-1.
            Charset charset = characterEncoding == null ? StandardCharsets.UTF_8 : Charset.forName(characterEncoding);
            return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(body), charset));
        }

        String getParameter(String name) {
            List<String> values = parameters.get(name);
            return values == null ? null : values.get(0);
        }

        String[] getParameterValues(String name) {
            List<String> values = parameters.get(name);
            return values == null ? null : values.toArray(new String[0]);
        }

        java.util.Enumeration<String> getParameterNames() {
            return Collections.enumeration(parameters.keySet());
        }

        Map<String, String[]> getParameterMap() {
            Map<String, String[]> result = new LinkedHashMap<String, String[]>();
            for (String name : parameters.keySet()) {
                result.put(name, getParameterValues(name));
            }
            return result;
        }

        Object getAttribute(String name) {
            return attributes.get(name);
        }

        void setAttribute(String name, Object value) {
            attributes.put(name, value);
        }

        void removeAttribute(String name) {
            attributes.remove(name);
        }

        /**
         * The JVM's default locale is returned, whereas a container takes the locale from the
         * Accept-Language header.
         */
        Locale getLocale() {
            return Locale.getDefault();
        }
    }

    private static final class Response {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        private int status = 200;
        private String characterEncoding = "ISO-8859-1";
        private PrintWriter writer;

        HttpServletResponse proxy() {
            return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletResponse.class},
                    (p, method, args) -> call(this, method, args));
        }

        void send(HttpExchange exchange) throws IOException {
            if (writer != null) {
                writer.flush();
            }
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                exchange.getResponseHeaders().put(header.getKey(), header.getValue());
            }
            byte[] bytes = body.toByteArray();
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        }

        void setStatus(int code) {
            status = code;
        }

        int getStatus() {
            return status;
        }

        void sendError(int code) {
            sendError(code, "Error " + code);
        }

        void sendError(int code, String message) {
            status = code;
            body.reset();
            setContentType("text/plain;charset=UTF-8");
            body.write(message.getBytes(StandardCharsets.UTF_8), 0, message.getBytes(StandardCharsets.UTF_8).length);
        }

        void sendRedirect(String location) {
            status = 302;
            setHeader("Location", location);
        }

        void setHeader(String name, String value) {
            headers.put(name, new ArrayList<String>(Collections.singletonList(value)));
        }

        void addHeader(String name, String value) {
            headers.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
        }

        void setDateHeader(String name, long date) {
            setHeader(name, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(date), java.time.ZoneOffset.UTC)));
        }

        void setIntHeader(String name, int value) {
            setHeader(name, String.valueOf(value));
        }

        boolean containsHeader(String name) {
            return headers.containsKey(name);
        }

        void setContentType(String type) {
            setHeader("Content-Type", type);
            int at = type.toLowerCase(Locale.ROOT).indexOf("charset=");
            if (at >= 0) {
                characterEncoding = type.substring(at + "charset=".length()).trim();
            }
        }

        String getContentType() {
            List<String> type = headers.get("Content-Type");
            return type == null ? null : type.get(0);
        }

        void setCharacterEncoding(String encoding) {
            characterEncoding = encoding;
        }

        String getCharacterEncoding() {
            return characterEncoding;
        }

        /**
         * The length is ignored; the length sent is that of the buffered body.
         */
        void setContentLength(int length) {
        }

        void setLocale(Locale locale) {
        }

        /**
         * The response is never committed, since nothing is sent before the servlet returns; in a
         * container the response commits once its buffer is flushed, and later header changes are
         * then ignored.
         */
        boolean isCommitted() {
            return false;
        }

        void reset() {
            status = 200;
            headers.clear();
            body.reset();
            writer = null;
        }

        void setBufferSize(int size) {
        }

        /**
         * Flushing only empties the writer into the buffer; nothing reaches the client until the
         * servlet returns.
         */
        void flushBuffer() {
            if (writer != null) {
                writer.flush();
            }
        }

        PrintWriter getWriter() {
            if (writer == null) {
                writer = new PrintWriter(new OutputStreamWriter(body, Charset.forName(characterEncoding)));
            }
            return writer;
        }

        ServletOutputStream getOutputStream() {
            return new ServletOutputStream() {
                public void write(int b) {
                    body.write(b);
                }

                public void write(byte[] b, int off, int len) {
                    body.write(b, off, len);
                }

                public boolean isReady() {
                    return true;
                }

                public void setWriteListener(WriteListener listener) {
                    throw new UnsupportedOperationException("setWriteListener");
                }
            };
        }
    }
}
