// Stand-in for App Center's crash attachment: keeps the text and file name it is built from.
package com.microsoft.appcenter.crashes.ingestion.models;

public class ErrorAttachmentLog {
    private final String text;
    private final String fileName;

    private ErrorAttachmentLog(String text, String fileName) {
        this.text = text;
        this.fileName = fileName;
    }

    public static ErrorAttachmentLog attachmentWithText(String text, String fileName) {
        return new ErrorAttachmentLog(text, fileName);
    }
}
