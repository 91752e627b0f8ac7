// Stand-in for the StartApp ad SDK, which no registry here serves: only the members that
// AdManager calls. No ad service is here, so no ad is ever filled.
package com.startapp.sdk.adsbase;

public class Ad {
    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }

    void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
