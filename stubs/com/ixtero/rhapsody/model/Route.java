// Stand-in for the engine's route: its identity and its property-extraction definitions.
package com.ixtero.rhapsody.model;

import com.ixtero.rhapsody.module.filter.RouteInfo;

import java.util.ArrayList;
import java.util.List;

public class Route {

    private final RouteInfo routeInfo;
    private final List<PropertyExtractionDefinition> definitions = new ArrayList<PropertyExtractionDefinition>();

    public Route(RouteInfo routeInfo) {
        this.routeInfo = routeInfo;
    }

    public RouteInfo getRouteInfo() {
        return routeInfo;
    }

    public List<PropertyExtractionDefinition> getPropertyExtractionDefinitions() {
        return definitions;
    }
}
