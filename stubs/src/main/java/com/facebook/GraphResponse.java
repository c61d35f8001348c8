// Stand-in for the Facebook SDK: the response of a Graph request (its error, if any).
package com.facebook;

public class GraphResponse {

    private final String error;

    public GraphResponse(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
