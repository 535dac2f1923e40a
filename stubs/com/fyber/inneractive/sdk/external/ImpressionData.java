// Stand-in for Fyber's impression data (com.fyber.inneractive.sdk.external.ImpressionData).
package com.fyber.inneractive.sdk.external;

/**
 * Only the creative id, unlike Fyber's.
 */
public class ImpressionData {
    private final String creativeId;

    public ImpressionData(String creativeId) {
        this.creativeId = creativeId;
    }

    public String getCreativeId() {
        return creativeId;
    }
}
