/*
 * Writes statistics records to the file store on a worker thread, using one preferences entry to
 * hold a record that could not be written.
 */
package stat;

import android.content.Context;
import android.text.TextUtils;

import app.cashier.FileStore;

import app.common.StatPrefs;

import java.io.IOException;

public final class StatSaveTask implements Runnable {
    public final Context context;
    public final String content;

    public StatSaveTask(Context context, String content) {
        this.context = context;
        this.content = content;
    }

    @Override
    public void run() {
        String pending;
        String key = StatRecorder.RECORD_KEY;
        FileStore fileStore = new FileStore();
        try {
            // A record left pending by an earlier failed run is retried first and removed only
            // when save returns non-null.
            pending = StatPrefs.getString(this.context, key, null);
            if (!TextUtils.isEmpty(pending)) {
                String save = fileStore.save(this.context, pending);
                if (save != null) {
                    StatPrefs.remove(this.context, key);
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            if (!TextUtils.isEmpty(this.content)) {
                fileStore.save(this.context, this.content);
            }
        } catch (IOException e) {
            pending = this.content;
            StatPrefs.putString(this.context, key, pending);
        } catch (Throwable ignored) {
        }
    }
}
