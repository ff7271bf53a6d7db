/*
 * Builds a MediaRecorder with the context-taking constructor, which exists only from API 31.
 */
package dev.peldenex.snore;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaRecorder;

public final class RecorderFactory {

    @TargetApi(31)
    public static MediaRecorder create(Context context) {
        return new MediaRecorder(context);
    }
}
