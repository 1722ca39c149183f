// Stand-in for SourcePoint's ConsentLibException: the error a failed consent run reports.
package com.sourcepoint.ccpa_cmplibrary;

public class ConsentLibException extends Exception {
    public ConsentLibException(String message) {
        super(message);
    }
}
