/*
 * Plain holder for one book's progress row read by LegacyDatabase.
 */
package com.zenvivex.patephone.infrastructure.storage;

@SuppressWarnings("WeakerAccess,unused")
class ProgressRecord {
    int state;
    int playProgress;
    int downloadProgress;
    long localTimestamp;
    long serverTimestamp;
}
