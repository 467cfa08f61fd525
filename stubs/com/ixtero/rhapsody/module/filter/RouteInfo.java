// Stand-in for the engine's route information: the route's id and its log4j logger.
package com.ixtero.rhapsody.module.filter;

import org.apache.log4j.Logger;

public class RouteInfo {

    private final String id;

    public RouteInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Logger getLogger() {
        return Logger.getLogger(RouteInfo.class.getName() + "." + id);
    }
}
