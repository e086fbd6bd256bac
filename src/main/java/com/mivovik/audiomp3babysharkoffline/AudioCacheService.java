/*
 * Keeps a map of audio items keyed by uri and runs their download, their deletion, and the saving
 * and loading of that map, all inside an Android service. The work itself is handed to the
 * FileDownloader, AudioCacheSaver and AudioCacheLoader services through startService. Their result
 * broadcasts come back to three inner receivers that are registered in onCreate. The shared state
 * is the current map in cache, the file it came from in loadedFile, and the saving, loading and
 * pendingFile fields, which chain a save of the current map before a load of another one. Each
 * item status change is re-broadcast under this class's own action names and also passed to an
 * optional listener.
 */
package com.mivovik.audiomp3babysharkoffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivovik.audiomp3babysharkoffline.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheSession by passing each getter and setter on to the held map. When that map is
 * null, as it is after onDestroy, getters return a neutral default (an empty item, false, NONE or
 * "") and setters do nothing.
 */
public class AudioCacheService extends Service implements CacheSession {
	/**
	 * The ACTION_ constants are matched in onStartCommand; START and SET_ITEM only start the
	 * service and do nothing else.
	 */
	public static final String ACTION_START = "com.mivovik.audiomp3babysharkoffline.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.mivovik.audiomp3babysharkoffline.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.mivovik.audiomp3babysharkoffline.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.mivovik.audiomp3babysharkoffline.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.mivovik.audiomp3babysharkoffline.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivovik.audiomp3babysharkoffline.AudioCache.action.DELETE";

	/* Audio Cache Service */
	public static final String BROADCAST_DOWNLOADED = "com.mivovik.audiomp3babysharkoffline.AudioCache.broadcast.DOWNLOADED";
	/**
	 * These are the actions of the broadcasts this service sends. Each one carries
	 * CATEGORY_DEFAULT, which the filters registered in onCreate also list.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.mivovik.audiomp3babysharkoffline.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DELETED = "com.mivovik.audiomp3babysharkoffline.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_CANCELLED = "com.mivovik.audiomp3babysharkoffline.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivovik.audiomp3babysharkoffline.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivovik.audiomp3babysharkoffline.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_STATUS_CHANGE = "com.mivovik.audiomp3babysharkoffline.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_SAVED = "com.mivovik.audiomp3babysharkoffline.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.mivovik.audiomp3babysharkoffline.AudioCache.broadcast.LOADED";

	/**
	 * Each flag is set true when a save or load job is started and false when its result arrives.
	 */
	private boolean loading, saving;
	/**
	 * loadedFile stays "" until a map has been loaded from a file, so a final save only happens
	 * once a load has succeeded. loadingFile and savingFile name the job in flight, and results
	 * for any other file are ignored. pendingFile is the file to load once the current save
	 * finishes.
	 */
	private String loadedFile = "", loadingFile, savingFile, pendingFile = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private CacheListener listener;
	/**
	 * Replaced as a whole when a LOADED result arrives, and set to null in onDestroy.
	 */
	private CacheSession cache = new AudioCacheMap();
	private final Handler handler = new Handler();

	/**
	 * Maps the downloader's broadcasts onto item statuses in the current map. A uri the map does
	 * not contain is ignored, so a download started for another map does not touch this one.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String fromUri, toPath, errorMsg;
			final String action = intent.getAction();
			// This test is not chained to the ones below. After a DOWNLOADING match the DOWNLOADED
			// test fails and the else chain runs, but its CANCELLED and ERROR tests fail too, so
			// nothing more happens.
			if ("com.mivovik.audiomp3babysharkoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fromUri = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    toPath = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.TO_PATH");
                    cache.setStatus(fromUri, Status.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.mivovik.audiomp3babysharkoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				fromUri = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    toPath = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.TO_PATH");
                    cache.setAvailable(fromUri, true);
                    cache.setStatus(fromUri, Status.DOWNLOADED);
					// The autoplay flag that downloadItem put on the request comes back with the
					// result and is passed through unchanged.
					boolean autoplay = intent.getBooleanExtra("com.mivovik.audiomp3babysharkoffline.extra.AUTOPLAY", false);
					broadcastDownloaded(fromUri, toPath, autoplay);
				}
			} else {
                if ("com.mivovik.audiomp3babysharkoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    fromUri = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                        // A cancelled download only changes the status here. BROADCAST_CANCELLED
                        // is sent only for cancelled save or load jobs.
                        cache.setStatus(fromUri, Status.CANCELLED);
                    }
                } else {
                    if ("com.mivovik.audiomp3babysharkoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                        fromUri = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                            cache.setStatus(fromUri, Status.ERROR);
                            errorMsg = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.ERROR_MESSAGE");
                            // A non-empty message goes out through broadcastError; otherwise
                            // sendError sends the error broadcast with an empty FILE extra.
                            if (errorMsg != null && errorMsg.length() > 0) {
                                broadcastError(errorMsg);
                            } else {
                                sendError();
                            }
                        }
                    }
                }
			}
		}
	}

    /**
     * All three saver outcomes end a save the same way: the save state is cleared, and then the
     * pending file, if any, is loaded. Only a result whose FILENAME equals savingFile counts, so a
     * late result from an earlier save is dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivovik.audiomp3babysharkoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastSaved(filename);
                    // CONTINUE:  re-load active cache
                    saving = false;
                    savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						// For example, with loadedFile "a.dat", requestPlay("b.dat") saves
						// "a.dat". Its SAVED result then lands here and starts the load of
						// "b.dat".
						loadCache(pendingFile);
						// loadCache clears pendingFile only when it actually starts a load. This
						// line also clears it when loadCache skipped the call because that file
						// was already loading.
						pendingFile = "";
					}
                }
            } else {
                if ("com.mivovik.audiomp3babysharkoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.FILENAME");
                    if (filename != null && filename.equals(savingFile)) {
						sendCancelled(filename);
						saving = false;
						savingFile = "";
						if (pendingFile != null && pendingFile.length() > 0) {
							loadCache(pendingFile);
							pendingFile = "";
						}
                    }
                } else {
                    if ("com.mivovik.audiomp3babysharkoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String filename = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.FILENAME");
                        if (filename != null && filename.equals(savingFile)) {
                            sendError();
                            saving = false;
                            savingFile = "";
							if (pendingFile != null && pendingFile.length() > 0) {
								loadCache(pendingFile);
								pendingFile = "";
							}
                        }
                    }
                }
            }
        }
    }

	/**
	 * Takes in the map parsed by the loader service. As with saves, only a result for the file
	 * named in loadingFile is acted on.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivovik.audiomp3babysharkoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					loadedFile = filename;
					// The whole map object is swapped for the one carried in the result. The old
					// map's listener does not come with it, which is why a new listener is
					// attached below.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivovik.audiomp3babysharkoffline.extra.AUDIO_CACHE");
					// This clears a pending switch to the same file, so a later save result does
					// not reload the map that was just loaded.
					if (filename.equals(pendingFile)) {
						pendingFile = "";
					}
					// This listener matches the one in onCreate, so status changes on the new map
					// keep producing STATUS_CHANGE broadcasts and listener callbacks.
					cache.setListener(new CacheListener() {
						@Override
						public void onStatusChanged(String filename, Status status) {
							broadcastStatus(filename, status);
							if (listener != null) {
								listener.onStatusChanged(filename, status);
							}
						}
					});
					// CONTINUE:  broadcast loaded
					broadcastLoaded(filename);
                    loading = false;
                    loadingFile = "";
				}
			} else {
				if ("com.mivovik.audiomp3babysharkoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
					String filename = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.FILENAME");
					if (filename != null && filename.equals(loadingFile)) {
						// On cancel or error, cache and loadedFile keep their previous values;
						// only the loading state is reset.
						sendCancelled(filename);
                        loading = false;
                        loadingFile = "";
					}
				} else {
					if ("com.mivovik.audiomp3babysharkoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
						String filename = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.FILENAME");
						if (filename != null && filename.equals(loadingFile)) {
							sendError();
                            loading = false;
                            loadingFile = "";
						}
					}
				}
			}
		}
	}

	@Override
	public void onCreate() {
		// The field initializer already creates a map. This check also catches the shared EMPTY
		// instance, so a listener is never attached to that instance.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
		}
		// The outer listener field is read at each callback, so a listener set later through
		// setListener still receives status changes.
		cache.setListener(new CacheListener() {
			@Override
			public void onStatusChanged(String filename, Status status) {
				broadcastStatus(filename, status);
				if (listener != null) {
					listener.onStatusChanged(filename, status);
				}
			}
		});

		// The null checks keep each receiver registered at most once for each service instance.
		// onDestroy sets them back to null after unregistering.
		if (downloaderReceiver == null) {
			IntentFilter intf = new IntentFilter("com.mivovik.audiomp3babysharkoffline.FileDownloader.broadcast.DOWNLOADED");
			intf.addAction("com.mivovik.audiomp3babysharkoffline.FileDownloader.broadcast.DOWNLOADING");
			intf.addAction("com.mivovik.audiomp3babysharkoffline.FileDownloader.broadcast.CANCELLED");
			intf.addAction("com.mivovik.audiomp3babysharkoffline.FileDownloader.broadcast.ERROR");
			// Adding CATEGORY_DEFAULT to the filter lets broadcasts that carry that category still
			// match.
			intf.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, intf);
			}
		}

        // SAVER RECEIVER
        if (saverReceiver == null) {
            IntentFilter intf = new IntentFilter("com.mivovik.audiomp3babysharkoffline.AudioCacheSaver.broadcast.SAVED");
            intf.addAction("com.mivovik.audiomp3babysharkoffline.AudioCacheSaver.broadcast.CANCELLED");
            intf.addAction("com.mivovik.audiomp3babysharkoffline.AudioCacheSaver.broadcast.ERROR");
            intf.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intf);
                // Save state is reset when the receiver is first registered, so a new instance
                // never starts out marked as saving.
                saving = false;
                savingFile = "";
            }
        }

		// LOADER RECEIVER
		if (loaderReceiver == null) {
			IntentFilter intf = new IntentFilter("com.mivovik.audiomp3babysharkoffline.AudioCacheLoader.broadcast.LOADED");
			intf.addAction("com.mivovik.audiomp3babysharkoffline.AudioCacheLoader.broadcast.CANCELLED");
			intf.addAction("com.mivovik.audiomp3babysharkoffline.AudioCacheLoader.broadcast.ERROR");
			intf.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intf);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * On API 33 and later, the receiver is registered as RECEIVER_NOT_EXPORTED, so broadcasts from
	 * other apps do not reach it. Older versions use the two-argument call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
		if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
			// Clearing savingFile here also keeps the guard in saveCache from skipping the final
			// save below when a save of the same file was still in flight.
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
        // Saves the current map under the file it was loaded from. It does nothing if no file was
        // ever loaded, and it must run before cache is set to null because saveCache needs the
        // map. The saver's result is not seen here, since its receiver is already gone.
        saveCache(loadedFile);
		if (cache != null) {
			// Detaching the listener stops status changes on the old map from sending broadcasts
			// once the service is gone.
			cache.setListener(null);
		}
		cache = null;
	}

    /**
     * Sends the whole map as a parcelable to the AudioCacheSaver service. It skips an empty name,
     * a null map, or a file whose save is already in flight. For example, two quick calls with
     * "a.dat" start one save, and a third is accepted only after the result resets savingFile.
     */
    private void saveCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cache != null && !filename.equals(savingFile)) {
				Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.AUDIO_CACHE", (AudioCacheMap) cache);
				intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FILENAME", filename);
				saving = true;
				savingFile = filename;
				startService(intent);
			}
		}
    }

    /**
     * Asks the AudioCacheLoader service to read newFile. The map that comes back replaces cache in
     * the loader receiver. A second request for the file already loading is skipped.
     */
    final void loadCache(String newFile) {
		if (newFile != null && newFile.length() > 0) {
			if (cache != null && !newFile.equals(loadingFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FILENAME", newFile);
				loading = true;
				loadingFile = newFile;
				startService(intent);
				// Once the load of the pending file has started, it is no longer pending.
				if (newFile.equals(pendingFile)) {
					pendingFile = "";
				}
			}
		}
    }

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * Chooses between three cases. With nothing loaded, it loads the file directly. With another
	 * file loaded, it saves that file first and defers the load to the save result. With the same
	 * file loaded, it only drops any pending switch. filename must be non-null, since its length
	 * is read directly.
	 */
	public void requestPlay(String filename) {
		if (filename.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(filename);
			} else if (!filename.equals(loadedFile)) {
                // pendingFile is set before saveCache, so it is already in place when the save
                // result arrives.
                pendingFile = filename;
                saveCache(loadedFile);
            } else {
				pendingFile = "";
			}
		}
	}

	@Override
	public CacheItem getItem(String uri) {
		// Every getter and setter below checks for a null map first, which covers calls made after
		// onDestroy.
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public boolean contains(String uri) {
		return cache != null ? cache.contains(uri) : false;
	}

	@Override
	public boolean isCached(String uri) {
		return cache != null ? cache.isCached(uri) : false;
	}

	@Override
	public Status getStatus(String uri) {
		return cache != null ? cache.getStatus(uri) : Status.NONE;
	}

    @Override
    public String getPath(String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }

	@Override
	public String getFileName(String uri) {
		return cache != null ? cache.getFileName(uri) : "";
	}

    @Override
    public String getTempPath(String uri) {
        return cache != null ? cache.getTempPath(uri) : "";
    }

	@Override
	public String getCacheDirPath() {
		return cache != null ? cache.getCacheDirPath() : "";
	}

    @Override
    public void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public void setProgressAndStatus(String uri, int progress, Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
    }

    @Override
    public void setStatus(String uri, Status status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

	@Override
	public void setTempPath(String uri, String tempPath) {
		if (cache != null) {
			cache.setTempPath(uri, tempPath);
		}
	}

	@Override
	public void setAvailable(String uri, boolean available) {
		if (cache != null) {
			cache.setAvailable(uri, available);
		}
	}

	@Override
	public void setPosition(String uri, int position) {
		if (cache != null) {
			cache.setPosition(uri, position);
		}
	}

	/**
	 * Sends a cancel request only for an item that is DOWNLOADING. An item that is QUEUED or in
	 * any other status is left as it is.
	 */
	public void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			Status status = cache.getStatus(uri);
            if (status != Status.QUEUED) {
                if (status == Status.DOWNLOADING) {
					// The intent names both the CANCEL action and the FileDownloader class, so it
					// goes only to that service.
					Intent intent = new Intent("com.mivovik.audiomp3babysharkoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI", uri);
					startService(intent);
                }
            }
		}
	}

    /**
     * Re-announces the downloader's progress under this service's action, with the same FROM_URI
     * and TO_PATH extras.
     */
    private void broadcastDownloading(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI", uri);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

	/**
	 * Returns true when the item is already present on disk or has been queued. Returns false for
	 * a null or empty uri, no map, or when StorageState forbids downloads. cancelAndOverwrite
	 * bypasses the already-cached shortcut and lets the downloader replace the file.
	 */
	public boolean downloadItem(String uri, boolean cancelAndOverwrite, boolean autoPlay) {
        // The whole method is skipped for a null map or an empty uri, and then returns false.
        if (cache != null && uri != null && uri.length() > 0) {
			// ALREADY CACHED AND AVAILABLE?
			if (!cancelAndOverwrite && cache.isCached(uri)) {
				String path = cache.getPath(uri);
				// An item can be marked cached while its file is missing. In that case control
				// falls through and the file is downloaded again.
				if (new File(path).exists()) {
					cache.setStatus(uri, Status.READY);
					broadcastAlreadyInCache(uri, path, autoPlay);
					return true;
				}
			}

            if (StorageState.isDownloadAllowed()) {
				// Status becomes QUEUED before the request is sent, so a cancelDownload that
				// arrives before the DOWNLOADING broadcast does nothing.
				cache.setStatus(uri, Status.QUEUED);
                // CREATE CACHE DIR IF NECESSARY
				File dir = new File(cache.getCacheDirPath());
                dir.mkdirs();
				// TEMP PATH
				String tempPath = cache.getTempPath(uri);
				cache.setTempPath(uri, tempPath);
				// SEND TO FILE DOWNLOADER
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI", uri);
                // TO_PATH is the final path from the map, not the temp path.
                intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.TO_PATH", cache.getPath(uri));
				// OPTIONS
                intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.AUTOPLAY", autoPlay);
                intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.OVERWRITE", cancelAndOverwrite);
                // Responses of type text/html are listed as unacceptable to the downloader, while
                // the ACCEPT_HEADER extra asks for audio.
                ArrayList<String> forbidden = new ArrayList<>();
                forbidden.add("text/html");
                intent.putStringArrayListExtra("com.mivovik.audiomp3babysharkoffline.extra.UNACCEPTABLE_MIME_TYPES", forbidden);
                startService(intent);
                // Returns true as soon as the request is sent; the outcome arrives later through
                // FileDownloaderReceiver.
                return true;
            }
        }
		return false;
	}

	// BROADCAST ////////
	void broadcastStatus(String filename, Status status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.STATUS", status.name());
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FILE", filename);
        sendBroadcast(intent);
	}

	void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * The message text goes in the FILE extra, the same key sendError fills with "".
	 */
	void broadcastError(String msg) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FILE", msg);
        sendBroadcast(intent);
	}

	void sendError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FILE", "");
		sendBroadcast(intent);
	}

    /**
     * Carries the same extras as broadcastDownloaded, so a download that was not needed can be
     * handled like one that finished.
     */
    void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.TO_PATH", toPath);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

	void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.TO_PATH", toPath);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Acts only on an item that is cached, and only when StorageState.isDownloadAllowed() returns
	 * true; otherwise it returns false.
	 */
	public boolean deleteItem(String uri) {
        if (cache != null && uri != null && uri.length() > 0 && StorageState.isDownloadAllowed() && cache.isCached(uri)) {
			final String path = cache.getPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // DeleteTask runs the deletion with execute and reports back through
                    // onDeleted. Its success path goes through this service's own setters, which
                    // do nothing once the map is null.
                    new DeleteTask(new DeleteTask.DeleteCallback() {
						@Override
						public void onDeleted(boolean success) {
							if (success) {
								// UPDATE CACHE
								setAvailable(uri, false);
								// A deleted item is marked unavailable with status READY, so
								// downloadItem will fetch it again.
								setStatus(uri, Status.READY);
								broadcastDeleted(uri, path);
							} else {
								Intent intent = new Intent();
								intent.setAction(BROADCAST_ERROR);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								// This error broadcast differs from broadcastError: it carries
								// ERROR_MESSAGE with the path and puts the uri in FILE.
								intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.ERROR_MESSAGE", getString(R.string.unable_to_delete_file, path));
								intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FILE", uri);
								sendBroadcast(intent);
							}
						}
					}).execute(path);
                } else {
					// FILE NO LONGER EXISTS; UPDATE CACHE
					cache.setAvailable(uri, false);
					cache.setStatus(uri, Status.READY);
				}
            }
        } else {
            return false;
        }
		// Returns true for any cached item, whether the deletion was started, the file was already
		// gone, or the stored path was empty.
		return true;
	}

    /**
     * Announces a completed deletion with the uri and the path of the removed file.
     */
    void broadcastDeleted(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivovik.audiomp3babysharkoffline.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

	/**
	 * Turns each started action into the matching method call.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.FILENAME");
			// A missing or empty FILENAME falls back to the default cache file name, for saves and
			// loads alike.
			saveCache(filename != null && filename.length() > 0 ? filename : "com.mivovik.audiomp3babysharkoffline_cache.dat");
        } else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.FILENAME");
			loadCache(filename != null && filename.length() > 0 ? filename : "com.mivovik.audiomp3babysharkoffline_cache.dat");
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivovik.audiomp3babysharkoffline.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivovik.audiomp3babysharkoffline.extra.AUTOPLAY", false);
            // The result is not used here; outcomes reach clients as broadcasts.
            downloadItem(fromUri, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra("com.mivovik.audiomp3babysharkoffline.extra.FROM_URI");
            deleteItem(uri);
        }
		// START_NOT_STICKY means the system does not recreate the service just to redeliver a
		// command after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	/**
	 * Returning true makes Android call onRebind for later binds after all clients have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

}
