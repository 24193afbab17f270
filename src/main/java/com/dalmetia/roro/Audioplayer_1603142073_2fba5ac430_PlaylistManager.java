/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The current PlaylistStatus is kept both in a
 * field and in private SharedPreferences, so the static is…/readStatus helpers can read it from
 * any ContextWrapper, even when no service instance exists. The playlist most recently loaded or
 * expanded sits in a static field; the expand and save requests read it. A cancel request is
 * handled on the main thread in onStartCommand, which sets volatile flags and marks the current
 * loader or expander; the worker checks these after its job returns.
 */
package com.dalmetia.roro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1603142073_2fba5ac430_PlaylistManager extends IntentService {
		/**
		 * Actions and broadcasts share this prefix, which getActionPrefix exposes to other
		 * classes; extras use the shorter PlaylistManager prefix instead, so senders and receivers
		 * must use these exact keys.
		 */
		private static final String ACTION_PREFIX = "com.dalmetia.roro.Audioplayer_1603142073_2fba5ac430.PlaylistManager.";
		private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
		private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
		private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
		private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
		private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
		private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
		private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

		private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
		private static final String EXTRA_FILENAME = "com.dalmetia.roro.PlaylistManager.extra.FILENAME";
		private static final String EXTRA_PLAYLIST_ID = "com.dalmetia.roro.PlaylistManager.extra.PLAYLIST_ID";
		private static final String EXTRA_STATUS = "com.dalmetia.roro.PlaylistManager.extra.STATUS";
		private static final String EXTRA_FILES_RES_ID = "com.dalmetia.roro.PlaylistManager.extra.FILES_RES_ID";
		private static final String EXTRA_TITLES_RES_ID = "com.dalmetia.roro.PlaylistManager.extra.TITLES_RES_ID";
		private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalmetia.roro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalmetia.roro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalmetia.roro.PlaylistManager.extra.MAX_AGE_MILLISECS";
		private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalmetia.roro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		private static final String LOCAL_SHARED_PREFS_NAME = "com.dalmetia.roro.Audioplayer_1603142073_2fba5ac430.PlaylistManager";
		/**
		 * Holds the status enum's name() inside the LOCAL_SHARED_PREFS_NAME preferences file.
		 */
		private static final String LOCAL_STATUS = "STATUS";

		/**
		 * Static, so it is shared by every instance of the service and lasts after the service is
		 * destroyed; broadcastPlaylistLoaded and broadcastPlaylistExpanded set it.
		 */
		private static Playlist loadedPlaylist;
		/**
		 * Volatile because setStatus writes it on the worker thread while onDestroy reads it on
		 * the main thread.
		 */
		private volatile PlaylistStatus status;
		/**
		 * Set on the main thread by a cancel request and never cleared, so any later load or
		 * expand handled by the same instance is reported as cancelled.
		 */
		private volatile boolean cancelled;
		private LocalBroadcastManager broadcastManager;
		/**
		 * Holds the job in progress so that onStartCommand and onDestroy, on the main thread, can
		 * mark it cancelled.
		 */
		private volatile Playlist.PlaylistLoader loader;
		private volatile Playlist.PlaylistExpander expander;

		public static String getActionPrefix() { return ACTION_PREFIX; }
		static Playlist getLoadedPlaylist() { return loadedPlaylist; }
		static void setLoadedPlaylist(final Playlist playlist) { loadedPlaylist = playlist; }

		/**
		 * These checks read the persisted status, not a live instance, so a status such as LOADING
		 * stays visible if the process ends before a later status is written.
		 */
		static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		    final PlaylistStatus status = readStatus(contextWrapper);
		    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		}

		static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		    final PlaylistStatus status = readStatus(contextWrapper);
		    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		}

		static boolean isExpanding(ContextWrapper contextWrapper) {
		    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
		}

		/**
		 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
		 * stored name matches no constant.
		 */
		static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		    PlaylistStatus status = PlaylistStatus.UNKNOWN;
		    SharedPreferences sharedPreferences =
		    		contextWrapper.getSharedPreferences(LOCAL_SHARED_PREFS_NAME, MODE_PRIVATE);
		    if (sharedPreferences != null && sharedPreferences.contains(LOCAL_STATUS)) {
		        status = PlaylistStatus.valueOf(sharedPreferences.getString(LOCAL_STATUS, PlaylistStatus.UNKNOWN.name()));
		    }
		    return status;
		}

		static Intent createLoadIntent(Context context, String filename) {
		    Intent intent = new Intent(ACTION_LOAD);
		    intent.setClass(context, Audioplayer_1603142073_2fba5ac430_PlaylistManager.class);
		    intent.putExtra(EXTRA_FILENAME, filename);
		    // A max age of 0 makes loadPlaylist accept a file of any age; the one-day default
		    // applies only to intents without this extra.
		    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		    return intent;
		}

		public Audioplayer_1603142073_2fba5ac430_PlaylistManager() {
		    super("Audioplayer_1603142073_2fba5ac430_PlaylistManager");
		    status = PlaylistStatus.UNKNOWN;
		}

		@Override
		public void onCreate() {
		    super.onCreate();
		    broadcastManager = LocalBroadcastManager.getInstance(this);
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
		    if (intent != null) {
		        String action = intent.getAction();
		        if (ACTION_CANCEL.equals(action)) {
		            cancelled = true;
		            if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		            if (expander != null) expander.cancel();
		            stopSelf();
		        }
		    }
		    return super.onStartCommand(intent, flags, startId);
		}

		@Override
		public void onDestroy() {
		    // A loader is left alone while SAVING so the save in progress is not marked cancelled;
		    // only PENDING or RUNNING jobs are cancelled.
		    if (status != PlaylistStatus.SAVING && loader != null) {
		        if (loader.state == Playlist.PlaylistLoader.State.PENDING
		                || loader.state == Playlist.PlaylistLoader.State.RUNNING) {
		            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		        }
		    }
		    if (expander != null) {
		        if (expander.state == Playlist.PlaylistExpander.State.PENDING
		                || expander.state == Playlist.PlaylistExpander.State.RUNNING) {
		            expander.cancel();
		        }
		    }
		    super.onDestroy();
		}

		@Override
		protected void onHandleIntent(Intent intent) {
		    if (intent != null) {
		        String action = intent.getAction();
		        if (ACTION_LOAD.equals(action)) {
		            setStatus(PlaylistStatus.LOADING);
		            String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // defaults to one day
		            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		            // A null or empty filename is rejected before any file access, and the error
		            // broadcast carries no playlist id.
		            if (filename == null || "".equals(filename)) {
		                setStatus(PlaylistStatus.ERROR_LOADING);
		                broadcastError(filename, null);
		            } else {
		                Playlist playlist = loadPlaylist(filename, maxAge);
		                // Cancellation takes priority over the result: even if loadPlaylist
		                // already set FRESH and notified AudioService, the status is overwritten
		                // with CANCELLED_LOADING.
		                if (cancelled || (loader != null && loader.isCancelled()) ||
		                    (expander != null && expander.isCancelled())) {
		                    setStatus(PlaylistStatus.CANCELLED_LOADING);
		                    broadcastError(filename, null);
		                } else if (playlist != null) {
		                    broadcastPlaylistLoaded(filename, playlist);
		                } else {
		                    // Here the status left by loadPlaylist (STALE, NOT_FOUND or
		                    // ERROR_LOADING) goes out as EXTRA_STATUS.
		                    broadcastPlaylistNotLoaded(filename);
		                }
		            }
		        } else if (ACTION_EXPAND.equals(action)) {
		            setStatus(PlaylistStatus.EXPANDING);
		            // Expansion works on the static playlist, not on an intent extra, so a load or
		            // expand must have succeeded first.
		            Playlist playlist = getLoadedPlaylist();
		            String playlistId = (playlist == null) ? null : playlist.id;
		            if (playlist == null) {
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, null);
		            } else {
		                // All four ids must be supplied, because 0 is not a valid resource id and
		                // getStringArray would throw Resources.NotFoundException.
		                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		                String filename = intent.getStringExtra(EXTRA_FILENAME);
		                // Example: a null filename passes this test, because "".equals(null) is
		                // false, so with the flag set savePlaylist runs and reports ERROR_SAVING;
		                // an empty filename turns saving off.
		                boolean save = !"".equals(filename);
		                save = save && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		                Playlist expandedPlaylist = null;
		                if (cancelled) {
		                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                    broadcastError(null, playlist.id);
		                } else if (playlist != null) {
		                    Resources resources = getResources();
		                    if (resources != null) {
		                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		                        if (expander != null) {
		                            String[] fileArray =
		                                resources.getStringArray(filesResId);
		                            String[] titleArray =
		                                resources.getStringArray(titlesResId);
		                            String[] descriptionArray =
		                                resources.getStringArray(descriptionsResId);
		                            String[] trackTypeArray =
		                                resources.getStringArray(trackTypesResId);
		                            // Metadata is copied from the source playlist before the
		                            // tracks are added, so the built playlist keeps the same
		                            // description, artist, album and artwork.
		                            expander.description = playlist.description;
		                            expander.artist = playlist.artist;
		                            expander.album = playlist.album;
		                            expander.artworkUrl = playlist.artworkUrl;
		                            expandedPlaylist = expander.addTracks(fileArray,
		                                titleArray, descriptionArray, trackTypeArray).build();
		                        }
		                    }
		                }
		                // Checked before the result, so an expansion cancelled after build()
		                // finished is still reported as cancelled.
		                if (expander != null && expander.isCancelled()) {
		                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                    broadcastError(null, playlistId);
		                } else if (expandedPlaylist != null) {
		                    // After a save, savePlaylist replaces EXPANDED with SAVED or
		                    // ERROR_SAVING, so the persisted status ends on the save outcome.
		                    setStatus(PlaylistStatus.EXPANDED);
		                    AudioService.onPlaylistExpanded(expandedPlaylist);
		                    broadcastPlaylistExpanded(expandedPlaylist);
		                    if (save) savePlaylist(expandedPlaylist, filename);
		                } else if (!cancelled) {
		                    setStatus(PlaylistStatus.ERROR_EXPANDING);
		                    broadcastError(null, playlistId);
		                }
		            }
		        } else if (ACTION_SAVE.equals(action)) {
		            // SAVING is set here so it is in place even when savePlaylist rejects the
		            // input; it writes its own status either way.
		            setStatus(PlaylistStatus.SAVING);
		            Playlist playlist = getLoadedPlaylist();
		            String filename = intent.getStringExtra(EXTRA_FILENAME);
		            savePlaylist(playlist, filename);
		        }
		    }
		}

		/**
		 * Returns null for a stale, missing, failed or cancelled file; the reason is left in
		 * status. Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before now, age
		 * exceeds maxAge, so the result is STALE and null; a timestamp in the future gives a
		 * negative age and is also STALE.
		 */
		private Playlist loadPlaylist(String filename, long maxAge) {
		    Playlist playlist = null;
		    loader = new Playlist.PlaylistLoader();
		    if (loader != null) {
		        try {
		            // The clock is read before load, so age is measured from the start of the
		            // load.
		            long now = System.currentTimeMillis();
		            loader.load(this, filename);
		            // A cancelled loader that has not FAILED sets no status here; onHandleIntent's
		            // cancel check reports it.
		            if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.State.FAILED) {
		                long age = now - loader.timestamp;
		                // a non-positive maximum age accepts a playlist of any age
		                if (maxAge <= 0 || (age >= 0L && age <= maxAge)) {
		                    playlist = new Playlist(loader, this);
		                    setStatus(PlaylistStatus.FRESH);
		                    AudioService.onPlaylistLoaded(playlist);
		                } else {
		                    setStatus(PlaylistStatus.STALE);
		                }
		            } else if (loader.state == Playlist.PlaylistLoader.State.FAILED) {
		                setStatus(PlaylistStatus.ERROR_LOADING);
		            }
		        } catch (FileNotFoundException e) {
		            setStatus(PlaylistStatus.NOT_FOUND);
		        } catch (IOException e) {
		            e.printStackTrace();
		            setStatus(PlaylistStatus.ERROR_LOADING);
		        }
		    }
		    return playlist;
		}

		private void savePlaylist(Playlist playlist, String filename) {
		    if (playlist == null || filename == null || "".equals(filename)) {
		        setStatus(PlaylistStatus.ERROR_SAVING);
		        broadcastError(filename, null);
		    } else {
		        setStatus(PlaylistStatus.SAVING);
		        // Replaces the loader field, so a cancel during the save reaches this loader;
		        // onDestroy skips it while the status is SAVING.
		        loader = new Playlist.PlaylistLoader(playlist);
		        if (loader != null) {
		            try {
		                loader.save(this, filename);
		                setStatus(PlaylistStatus.SAVED);
		                broadcastPlaylistSaved(filename);
		            } catch (IOException e) {
		                e.printStackTrace();
		                setStatus(PlaylistStatus.ERROR_SAVING);
		                broadcastError(filename, null);
		            }
		        }
		    }
		}

		/**
		 * The field feeds the EXTRA_STATUS of broadcasts; the preference copy feeds readStatus.
		 */
		private void setStatus(PlaylistStatus status) {
		    this.status = status;
		    saveStatus(LOCAL_STATUS, status);
		}

		private void saveStatus(String key, PlaylistStatus status) {
		    SharedPreferences sharedPreferences =
		    		getSharedPreferences(LOCAL_SHARED_PREFS_NAME, MODE_PRIVATE);
		    if (sharedPreferences != null) {
		        SharedPreferences.Editor editor = sharedPreferences.edit();
		        if (editor != null) {
		            editor.putString(key, status.name());
		            // commit writes synchronously on the worker thread, so the new status is
		            // stored before the following broadcast goes out.
		            editor.commit();
		        }
		    }
		}

		private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		    if (playlist != null) {
		        Intent intent = new Intent();
		        intent.setAction(BROADCAST_PLAYLIST_LOADED);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        // The static playlist is set before sending, so a receiver that calls
		        // getLoadedPlaylist sees the new playlist.
		        setLoadedPlaylist(playlist);
		        intent.putExtra(EXTRA_FILENAME, filename);
		        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        broadcastManager.sendBroadcast(intent);
		    }
		}

		private void broadcastPlaylistExpanded(Playlist playlist) {
		    if (playlist != null) {
		        Intent intent = new Intent();
		        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        setLoadedPlaylist(playlist);
		        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        broadcastManager.sendBroadcast(intent);
		    }
		}

		private void broadcastPlaylistSaved(String filename) {
		    Intent intent = new Intent();
		    intent.setAction(BROADCAST_PLAYLIST_SAVED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    intent.putExtra(EXTRA_FILENAME, filename);
		    broadcastManager.sendBroadcast(intent);
		}

		private void broadcastPlaylistNotLoaded(String filename) {
		    Intent intent = new Intent();
		    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    intent.putExtra(EXTRA_STATUS, status.name());
		    intent.putExtra(EXTRA_FILENAME, filename);
		    broadcastManager.sendBroadcast(intent);
		}

		/**
		 * The filename and playlist id are added only when non-null, so receivers must allow
		 * either to be absent.
		 */
		private void broadcastError(String filename, String playlistId) {
		    Intent intent = new Intent();
		    intent.setAction(BROADCAST_ERROR);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    intent.putExtra(EXTRA_STATUS, status.name());
		    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		    broadcastManager.sendBroadcast(intent);
		}

}
