/*
 * Keeps the last playlist it was given in a static volatile field, so a playlist handed over on
 * one thread is seen on others.
 */
package com.dalmetia.roro;

/**
 * Stand-in for the app's audio player, which is not part of this project: it only keeps the
 * playlist that PlaylistManager hands it to play.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
