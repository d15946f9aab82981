package com.dordavia.telluride.security.client.utils;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * JsonUtils marshalls to and un-marshalls from json
 * strings using the Jackson's ObjectMapper.
 *
 */
public class JsonUtils {

    /**
     * One mapper is shared by every caller; it must not be reconfigured after first use while
     * other threads may be using it.
     */
    private static ObjectMapper jsonObjectMapper = new ObjectMapper();

    /**
     * Method accepts the object and writes it into json
     * string using ObjectMapper
     *
     * @param object
     * @return
     * @throws IOException
     */
    public static <T> String marshall(T object) throws IOException {
        return jsonObjectMapper.writeValueAsString(object);

    }

    /**
     * Method accepts the json string and converts it into java
     * object of the desired type using the ObjectMapper
     *
     * @param jsonString
     * @param marshalledClass
     * @return
     * @throws IOException
     */
    public static <T> T unmarshall(String jsonString, Class<T> marshalledClass) throws JsonParseException, JsonMappingException, IOException {
        // Unknown JSON properties cause a JsonMappingException under the mapper's default
        // settings, and a null string is not accepted.
        return jsonObjectMapper.readValue(jsonString, marshalledClass);
    }
}
