/*
 * Both displayImage overloads build a request from Glide.with(context) and hand it to load. load
 * adds the optional bitmap transformation and starts loading into the view. Exceptions thrown
 * while building or starting the request are printed and swallowed, so callers never see them.
 */
package com.brivetor.music.app.baselibs.imageloader

import android.content.Context
import android.widget.ImageView
import com.brivetor.music.app.R
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.load.Transformation

/**
 * Loads artwork into image views through Glide, with a placeholder while loading or on error.
 */
object GlideImageLoader {

    fun displayImage(context: Context, imageView: ImageView, url: String?, transform: Transformation<Bitmap>? = null,
                     iconDefault: Int = R.drawable.ic_rect_default) = load(context, imageView, transform) {
        // The default icon serves as both the placeholder and the error image.
        it.load(url).placeholder(iconDefault).error(iconDefault)
    }

    fun displayImage(context: Context, imageView: ImageView, resId: Int, transform: Transformation<Bitmap>? = null) =
        load(context, imageView, transform) { it.load(resId) }

    private fun load(context: Context, imageView: ImageView, transform: Transformation<Bitmap>?,
                     request: (RequestBuilder<Drawable>) -> RequestBuilder<Drawable>) {
        try {
            // asDrawable lets the same builder take either a URL or a resource id.
            val builder = request(Glide.with(context).asDrawable())
            (if (transform != null) builder.transform(transform) else builder).into(imageView)
        } catch (e: Exception) {
            // Glide.with throws for a destroyed activity, for example, and such failures end here.
            e.printStackTrace()
        }
    }
}
