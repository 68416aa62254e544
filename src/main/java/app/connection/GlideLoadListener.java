/*
 * Glide request listener that logs, for one image URL, whether a drawable load failed or
 * succeeded.
 */
package app.connection;

import android.graphics.drawable.Drawable;

import com.welrerio.bwcompanion.tracker.utils.TrackerLog;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

final class GlideLoadListener implements RequestListener<Drawable> {

    final String url;

    GlideLoadListener(String url) {
        this.url = url;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        TrackerLog.debug("WebServiceJson", "Glide : image load failed for " + this.url);
        // Returning false lets Glide go on with its normal failure handling, such as showing an
        // error placeholder on the target.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        TrackerLog.debug("WebServiceJson", "Glide : image load successs for " + this.url);
        // Returning true tells Glide the listener has handled the resource, so Glide does not set
        // the drawable on the target itself.
        return true;
    }
}
