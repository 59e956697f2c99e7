// Stand-in for the Facebook SDK's GraphUser: an account or a friend, read from an "id|first|last|email" entry.
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class GraphUser {

    private final Map<String, Object> properties = new HashMap<String, Object>();

    /** An entry "id|first|last" or "id|first|last|email" (see Session and Request). */
    public GraphUser(String entry) {
        String[] fields = entry.split("\\|", -1);
        properties.put("id", fields[0]);
        properties.put("first_name", fields.length > 1 ? fields[1] : "");
        properties.put("last_name", fields.length > 2 ? fields[2] : "");
        properties.put("name", (getFirstName() + " " + getLastName()).trim());
        if (fields.length > 3 && !fields[3].isEmpty()) {
            properties.put("email", fields[3]);
        }
    }

    public String getId() {
        return (String) properties.get("id");
    }

    public String getName() {
        return (String) properties.get("name");
    }

    public String getFirstName() {
        return (String) properties.get("first_name");
    }

    public String getLastName() {
        return (String) properties.get("last_name");
    }

    public Object getProperty(String propertyName) {
        return properties.get(propertyName);
    }
}
