package com.lansanix.mypso;

import android.util.Log;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * ACRA report sender of the app. Stand-in: the crash-report service it was written for cannot be
 * reached here, so a report is written to the log instead of being sent.
 */
public class HockeySender implements ReportSender {

    @Override
    public void send(CrashReportData report) throws ReportSenderException {
        Log.e("Invictus", "Crash report " + report.getProperty(ReportField.REPORT_ID) + ":\n"
                + report.getProperty(ReportField.STACK_TRACE));
    }
}
