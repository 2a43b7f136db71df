// Stand-in for the social sign-in SDK (no network): a request's answer, an error or a JSON body.
package com.facebook;

import org.json.JSONObject;

public class Response {

    public static class Error {
        private final String message;

        Error(String message) {
            this.message = message;
        }

        public String getErrorMessage() {
            return message;
        }
    }

    public static class Graph {
        private final JSONObject json;

        Graph(JSONObject json) {
            this.json = json;
        }

        public JSONObject getInnerJSONObject() {
            return json;
        }
    }

    private final Error error;
    private final Graph graph;

    Response(Error error, JSONObject json) {
        this.error = error;
        this.graph = json != null ? new Graph(json) : null;
    }

    public Error getError() {
        return error;
    }

    public Graph getGraphObject() {
        return graph;
    }
}
