/*
 * Stand-in for the Ixdavan music-ID SDK (com.ixdavan.mmid.MobileSDK), which is not served:
 * the result of an album-id lookup; holds the files that could not be read.
 */
package com.ixdavan.mmid.MobileSDK;

import java.util.ArrayList;

class GNAlbumIDSearchResult extends GNSearchResult {
    private ArrayList<GNAlbumIDFileError> errorResponses;

    ArrayList<GNAlbumIDFileError> getErrorResponses() {
        return errorResponses;
    }

    void setErrorResponses(ArrayList<GNAlbumIDFileError> errorResponses) {
        this.errorResponses = errorResponses;
    }
}
