/*
 * Stand-in for the Ixdavan music-ID SDK (com.ixdavan.mmid.MobileSDK), which is not served:
 * a query element, and the web service request that carries it.
 */
package com.ixdavan.mmid.MobileSDK;

abstract class GNQuery {
    abstract String formatXML();

    /** The request: the client and user ids, language and country, then the query element. */
    static String formatAuthQuery(String clientId, String userId, String version, String lang,
            GNQuery query, String country) {
        return String.format("<QUERIES>\n<AUTH>\n<CLIENT>%s</CLIENT>\n<USER>%s</USER>\n</AUTH>\n"
                + "<LANG>%s</LANG>\n<COUNTRY>%s</COUNTRY>\n%s</QUERIES>\n",
                clientId, userId, lang, country, query.formatXML());
    }
}
