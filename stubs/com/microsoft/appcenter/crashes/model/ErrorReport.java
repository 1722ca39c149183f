// Stand-in for App Center's crash report model: carries nothing, since no report is ever produced.
package com.microsoft.appcenter.crashes.model;

public class ErrorReport {
}
