/*
 * Stand-in for the Ixdavan music-ID SDK (com.ixdavan.mmid.MobileSDK), which is not served:
 * the outcome of a search: an error, a no-match status, or the matching responses.
 */
package com.ixdavan.mmid.MobileSDK;

public class GNSearchResult {
    /** status of a search that found nothing */
    static final int NO_MATCH = 9003;

    private int errCode;
    private String errMessage;
    private int statusCode;
    private GNSearchResponse[] responses;

    public boolean isFailure() {
        return errCode != 0;
    }

    public boolean isAnySearchNoMatchStatus() {
        return statusCode == NO_MATCH;
    }

    public GNSearchResponse[] getResponses() {
        return responses;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMessage() {
        return errMessage;
    }

    void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    void setErrMessage(String errMessage) {
        this.errMessage = errMessage;
    }

    void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    void setResponses(GNSearchResponse[] responses) {
        this.responses = responses;
    }
}
