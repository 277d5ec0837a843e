// Stand-in for the Facebook SDK's Open Graph action.
package com.facebook.model;

public interface OpenGraphAction extends GraphObject {
    void setMessage(String message);
}
