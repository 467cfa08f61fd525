// Stand-in for the engine's model service: finds routes by id.
package com.ixtero.rhapsody.model;

import java.util.HashMap;
import java.util.Map;

public class ModelService {

    private final Map<String, Route> routes = new HashMap<String, Route>();

    public void addRoute(Route route) {
        routes.put(route.getRouteInfo().getId(), route);
    }

    public Route getRoute(String id) {
        return routes.get(id);
    }
}
