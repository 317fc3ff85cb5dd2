/*
 * Groups a request tag, its data string and a result listener.
 */
package vn.lanbevan.mobo.util;

import vn.lanbevan.sdk.lib.ResultListener;

class RequestResult {
    String requestTag;
    String requestData;
    ResultListener<String> responseListener;
}
