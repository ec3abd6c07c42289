/*
 * Holds no fields; DownloadHelper passes a new instance as the body of each report.
 */
package com.brivolia.touchretouch.download.api;

public class ReportData {
}
