/*
 * Works like a data-binding class with a single dirty flag. Each setter stores its value and calls
 * invalidateAll, which marks the binding dirty, and hasPendingBindings reports that flag.
 * executeBindings clears the flag and copies the current track into the row's views. Variables
 * cannot be set by id, and no observable fields are watched.
 */
package com.brivetor.music.app.databinding;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.brivetor.music.app.R;
import com.brivetor.music.app.baselibs.imageloader.GlideImageLoader;
import com.music.data.model.TrackModel;

import app.ads.facebook.AdManagerBase;
import app.listener.AdListener2;

/**
 * Binding of layout item_track, written by hand since the data-binding compiler needs the Android
 * Gradle plugin: the track's title, metadata line, artwork and favourite button.
 */
public class ItemTrackBinding extends ViewDataBinding {
    /**
     * Looked up once from the root.
     */
    public final ImageView imgTrack;
    public final TextView tvTrackTitle;
    public final TextView tvTrackArtist;
    public final ImageView btnTrackFavorite;

    private TrackModel track;
    private Context context;
    private AdListener2 listener;
    private AdManagerBase adManager;
    private String urlHost;
    /**
     * Starts true, so the first executePendingBindings binds even before any setter has run.
     */
    private boolean dirty = true;

    public ItemTrackBinding(Object bindingComponent, View root) {
        super(bindingComponent, root, 0);
        imgTrack = root.findViewById(R.id.imgTrack);
        tvTrackTitle = root.findViewById(R.id.tvTrackTitle);
        tvTrackArtist = root.findViewById(R.id.tvTrackArtist);
        btnTrackFavorite = root.findViewById(R.id.btnTrackFavorite);
    }

    public TrackModel getTrack() { return track; }
    /**
     * The setters do not bind; they only mark the binding dirty, so callers must run
     * executePendingBindings afterwards.
     */
    public void setTrack(TrackModel track) { this.track = track; invalidateAll(); }
    public Context getContext() { return context; }
    public void setContext(Context context) { this.context = context; invalidateAll(); }
    public AdListener2 getListener() { return listener; }
    public void setListener(AdListener2 listener) { this.listener = listener; invalidateAll(); }
    public AdManagerBase getAdManager() { return adManager; }
    public void setAdManager(AdManagerBase adManager) { this.adManager = adManager; invalidateAll(); }
    public String getUrlHost() { return urlHost; }
    public void setUrlHost(String urlHost) { this.urlHost = urlHost; invalidateAll(); }

    @Override
    protected void executeBindings() {
        // Cleared first, so a null track still counts as bound and leaves the views showing the
        // previous row.
        dirty = false;
        // The click lambda below captures this local, so a click reports the track bound at that
        // time.
        final TrackModel item = track;
        if (item == null) {
            return;
        }
        tvTrackTitle.setText(item.getSong());
        String meta = item.getFullMetaData();
        // An empty or null metadata line falls back to the artist.
        tvTrackArtist.setText(TextUtils.isEmpty(meta) ? item.getArtist() : meta);
        // Shows the flag as it was at bind time; after a favourite change the row needs a rebind
        // to update the icon.
        btnTrackFavorite.setImageResource(item.isFavorite() ? R.drawable.ic_heart_active_36dp : R.drawable.ic_heart_outline_36dp);
        btnTrackFavorite.setOnClickListener(v -> {
            if (listener != null) {
                // listener is read when the button is clicked, so a later setListener also reaches
                // rows bound earlier.
                listener.onTrackChanged(item, item.isLiveRadio());
            }
        });
        // Without a context the artwork is left as it was; a null urlHost is passed on as an empty
        // string.
        if (context != null) {
            GlideImageLoader.INSTANCE.displayImage(context, imgTrack, item.getArtWork(urlHost == null ? "" : urlHost),
                null, R.drawable.ic_rect_default);
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so no field change triggers a rebind.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns false for every id, so variables can be set only through the typed setters.
        return false;
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }

    @Override
    public void invalidateAll() {
        // Only sets the flag and schedules nothing; binding waits for executePendingBindings.
        dirty = true;
    }
}
