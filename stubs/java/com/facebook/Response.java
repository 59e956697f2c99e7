// Stand-in for the Facebook SDK's Response: the answer a request hands to its callback (callers read nothing from it).
package com.facebook;

public class Response {

    Response() {
    }
}
