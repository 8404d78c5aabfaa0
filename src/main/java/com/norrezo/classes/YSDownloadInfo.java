/*
 * Pairs a name with an int progress value in public fields.
 */
package com.norrezo.classes;

public class YSDownloadInfo {
    public String name;
    public int progress;
}
