/*
 * Static helpers that write debug text and exception messages to the Android log under the tag
 * ErrorReport.
 */
package jp.branotix.nobapp.atuner;

import android.util.Log;

public abstract class ErrorReport {
    public static void logDebug(final String message){
        Log.d("ErrorReport", message);
    }

    public static void logError(Throwable e){
        Log.e("ErrorReport", String.valueOf(e.getMessage()));
    }
}
