/*
 * Container for the home screen payload: seven lists, each filled from a snake_case JSON key.
 * Songs, newest songs and radios are all TrackModel lists, while albums, artists and genres have
 * their own model types. The getters hand out the stored list objects themselves, not copies.
 * onDestroy empties every list and then drops it, and after that each getter returns null.
 */
package com.music.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class HomeModel {
  @SerializedName("trending_songs")
  private ArrayList<TrackModel> trendingSongs;
  @SerializedName("newest_songs")
  private ArrayList<TrackModel> newestSongs;
  @SerializedName("genres")
  private ArrayList<GenreModel> genres;

  public HomeModel() {
    // The no-argument form passes null for all seven lists. The arguments follow the big
    // constructor's order: trending songs, newest songs, genres, trending albums, newest albums,
    // trending artists, trending radios.
    this(null, null, null, null, null, null, null);
  }

  @SerializedName("trending_albums")
  private ArrayList<AlbumModel> trendingAlbums;
  @SerializedName("newest_albums")
  private ArrayList<AlbumModel> newestAlbums;
  @SerializedName("trending_artists")
  private ArrayList<ArtistModel> trendingArtists;
  /**
   * Radios share the TrackModel type with songs rather than having a model of their own.
   */
  @SerializedName("trending_radios")
  private ArrayList<TrackModel> trendingRadios;

  public HomeModel (ArrayList<TrackModel> trendingSongs, ArrayList<TrackModel> newestSongs,
      ArrayList<GenreModel> genres, ArrayList<AlbumModel> trendingAlbums,
      ArrayList<AlbumModel> newestAlbums, ArrayList<ArtistModel> trendingArtists,
      ArrayList<TrackModel> trendingRadios) {
    this.trendingSongs = trendingSongs;
    this.newestSongs = newestSongs;
    this.genres = genres;
    this.trendingAlbums = trendingAlbums;
    this.newestAlbums = newestAlbums;
    this.trendingArtists = trendingArtists;
    this.trendingRadios = trendingRadios;
  }

  public final ArrayList<GenreModel> getGenres() {
    return genres;
  }

  public final ArrayList<AlbumModel> getNewestAlbums() {
    return newestAlbums;
  }

  public final ArrayList<TrackModel> getNewestSongs() {
    return newestSongs;
  }

  public final ArrayList<AlbumModel> getTrendingAlbums() {
    return trendingAlbums;
  }

  public final ArrayList<ArtistModel> getTrendingArtists() {
    return trendingArtists;
  }

  public final ArrayList<TrackModel> getTrendingRadios() {
    return trendingRadios;
  }

  public final ArrayList<TrackModel> getTrendingSongs() {
    return trendingSongs;
  }

  /**
   * Each list is cleared before its field is set to null. Because the getters return the same list
   * objects, any holder that kept one of them sees it empty afterwards. Null lists are skipped, so
   * calling this twice, or on an object built with the no-argument constructor, does not throw.
   */
  public final void onDestroy() {
    // The field is read into a local first, so the null check and the clear act on the same
    // reference.
    ArrayList<TrackModel> trendingSongs = this.trendingSongs;
    if(trendingSongs != null) {
      trendingSongs.clear();
    }

    this.trendingSongs = null;
    ArrayList<TrackModel> newestSongs = this.newestSongs;
    if(newestSongs != null) {
      newestSongs.clear();
    }

    this.newestSongs = null;
    ArrayList<AlbumModel> trendingAlbums = this.trendingAlbums;
    if(trendingAlbums != null) {
      trendingAlbums.clear();
    }

    this.trendingAlbums = null;
    ArrayList<AlbumModel> newestAlbums = this.newestAlbums;
    if(newestAlbums != null) {
      newestAlbums.clear();
    }

    this.newestAlbums = null;
    ArrayList<ArtistModel> trendingArtists = this.trendingArtists;
    if(trendingArtists != null) {
      trendingArtists.clear();
    }

    this.trendingArtists = null;
    ArrayList<TrackModel> trendingRadios = this.trendingRadios;
    if(trendingRadios != null) {
      trendingRadios.clear();
    }

    this.trendingRadios = null;
    ArrayList<GenreModel> genres = this.genres;
    if(genres != null) {
      genres.clear();
    }

    this.genres = null;
  }

  public final void setGenres(ArrayList<GenreModel> genres) {
    this.genres = genres;
  }

  public final void setNewestAlbums(ArrayList<AlbumModel> newestAlbums) {
    this.newestAlbums = newestAlbums;
  }

  public final void setNewestSongs(ArrayList<TrackModel> newestSongs) {
    this.newestSongs = newestSongs;
  }

  public final void setTrendingAlbums(ArrayList<AlbumModel> trendingAlbums) {
    this.trendingAlbums = trendingAlbums;
  }

  public final void setTrendingArtists(ArrayList<ArtistModel> trendingArtists) {
    this.trendingArtists = trendingArtists;
  }

  public final void setTrendingRadios(ArrayList<TrackModel> trendingRadios) {
    this.trendingRadios = trendingRadios;
  }

  public final void setTrendingSongs(ArrayList<TrackModel> trendingSongs) {
    this.trendingSongs = trendingSongs;
  }
}
