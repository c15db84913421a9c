/*
 * Delete callback used by mergeAndDelete; it keeps the service and the deleted file's path but
 * ignores the result.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

final class DeleteCallback implements FileDeleteTask.Callback {
    final AudioCacheService service;
    final String path;

    DeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onComplete(boolean result) { }
}
