// Stand-in for the host's JSON provider of its REST container: reads request bodies of JAXB-annotated types.
package org.example.host.services;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.annotation.XmlRootElement;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * Fills an {@link XmlRootElement} type from a JSON body, field by field, as the host's JAXB-based
 * JSON provider does; a body that is not JSON of that shape is answered with 400.
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
public class JsonBodyReader implements MessageBodyReader<Object> {

    private final Gson gson = new Gson();

    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return type.isAnnotationPresent(XmlRootElement.class) && mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE);
    }

    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                           MultivaluedMap<String, String> headers, InputStream body) throws IOException {
        try {
            return gson.fromJson(new InputStreamReader(body, StandardCharsets.UTF_8), type);
        } catch (JsonParseException e) {
            throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
        }
    }
}
