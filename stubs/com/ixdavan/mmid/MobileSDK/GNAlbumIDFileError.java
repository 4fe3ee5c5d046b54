/*
 * Stand-in for the Ixdavan music-ID SDK (com.ixdavan.mmid.MobileSDK), which is not served:
 * a file an album-id lookup could not use.
 */
package com.ixdavan.mmid.MobileSDK;

class GNAlbumIDFileError {
    private final String errMessage;
    private final String errCode;
    private final String filePath;

    GNAlbumIDFileError(String errMessage, String errCode, String filePath) {
        this.errMessage = errMessage;
        this.errCode = errCode;
        this.filePath = filePath;
    }
}
