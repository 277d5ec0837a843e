// Stand-in for the Facebook SDK's Graph response: the answered object, none on an error.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

    private final GraphObject graphObject;

    Response(GraphObject graphObject) {
        this.graphObject = graphObject;
    }

    public <T extends GraphObject> T getGraphObjectAs(Class<T> type) {
        // No error is kept in this stub, so a failure shows only as null.
        return graphObject == null ? null : GraphObject.Factory.create(graphObject.asMap(), type);
    }
}
