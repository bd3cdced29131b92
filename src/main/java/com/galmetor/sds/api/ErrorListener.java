/*
 * Receives the failures that SdsApiClient reports, whether built from fault replies or from caught
 * exceptions.
 */
package com.galmetor.sds.api;

public interface ErrorListener {
    void onError(Exception e);
}
