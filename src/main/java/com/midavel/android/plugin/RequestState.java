package com.midavel.android.plugin;

/**
 * Request outcome states, each rendered by toString as a lower-case snake-case name, so
 * UntrustedCertificate gives "untrusted_certificate".
 */
public enum RequestState {
    None,
    Success, // success
    StatusFail, // failure
    NotPortal, // not_portal
    NotAuthData, // no_auth_data
    UriFormatNotSupported, // uri_format
    NoConnection, // no_connection
    NotExecutedRequest, // not_executed
    UntrustedCertificate; // untrusted_certificate

    @Override
    public String toString() {
        // Each current constant has a case. A new constant added without one would make toString
        // throw.
        switch (this) {
            case None:
                return "none";
            case Success:
                return "success";
            case StatusFail:
                return "failure";
            case NotPortal:
                return "not_portal";
            case NotAuthData:
                return "no_auth_data";
            case UriFormatNotSupported:
                return "uri_format";
            case NoConnection:
                return "no_connection";
            case NotExecutedRequest:
                return "not_executed";
            case UntrustedCertificate:
                return "untrusted_certificate";
            default:
                throw new IllegalArgumentException("this");
        }
    }
}
