// Stand-in for the App Center Crashes listener interface: only the attachment callback the app uses.
package com.microsoft.appcenter.crashes;

import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;

public interface CrashesListener {
    Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport report);
}
