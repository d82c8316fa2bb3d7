/*
 * Renders albums, artists and genres as the same card, so the three subclasses differ only in the
 * second line. CardAdapter binds each row by finding the title, subtitle and image views in
 * item_card. It then hands the entity's artwork for urlHost to Glide.
 */
package app.track.adapter

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import app.base.ItemHolder
import app.base.adapter.ItemAdapter
import com.brivetor.music.app.R
import com.brivetor.music.app.baselibs.imageloader.GlideImageLoader
import com.music.base.entity.BaseEntity
import com.music.data.model.AlbumModel
import com.music.data.model.ArtistModel
import com.music.data.model.GenreModel
import java.util.ArrayList

/**
 * A card with the entity's artwork, its name and a second line.
 */
abstract class CardAdapter<T : BaseEntity>(context: Context, items: ArrayList<T>, urlHost: String, itemSize: Int) :
    ItemAdapter<T>(context, items, urlHost, itemSize) {

    override fun getItemLayout() = R.layout.item_card

    abstract fun subtitle(item: T): String?

    override fun bindItem(holder: ItemHolder, item: T) {
        // Views are looked up on every bind, because ItemAdapter's holder caches none.
        holder.itemView.findViewById<TextView>(R.id.tvCardTitle).text = item.name
        // A null subtitle clears the line instead of leaving the text from the row this view
        // showed before.
        holder.itemView.findViewById<TextView>(R.id.tvCardSubtitle).text = subtitle(item) ?: ""
        GlideImageLoader.displayImage(context, holder.itemView.findViewById<ImageView>(R.id.imgCard), item.getArtWork(urlHost))
    }
}

class AlbumAdapter(context: Context, items: ArrayList<AlbumModel>, urlHost: String, itemSize: Int) :
    CardAdapter<AlbumModel>(context, items, urlHost, itemSize) {
    /**
     * Prefers strArtist and falls back to artist when it is null.
     */
    override fun subtitle(item: AlbumModel): String? = item.strArtist ?: item.artist
}

class ArtistAdapter(context: Context, items: ArrayList<ArtistModel>, urlHost: String, itemSize: Int) :
    CardAdapter<ArtistModel>(context, items, urlHost, itemSize) {
    /**
     * Formats the view count through a string resource.
     */
    override fun subtitle(item: ArtistModel): String = context.getString(R.string.format_views, item.views)
}

class GenreAdapter(context: Context, items: ArrayList<GenreModel>, urlHost: String, itemSize: Int) :
    CardAdapter<GenreModel>(context, items, urlHost, itemSize) {
    /**
     * Genres have no second line, so it stays blank.
     */
    override fun subtitle(item: GenreModel): String? = null
}
