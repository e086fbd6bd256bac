package com.mivovik.audiomp3babysharkoffline;

import android.os.AsyncTask;

/**
 * The track-info tasks: HtmlTrackInfoTask, AssetDescriptionTask and StreamInfoTask. An activity
 * holds the running one in a TaskBase field so that it can cancel it.
 */
public abstract class TaskBase<Params, Result> extends AsyncTask<Params, Void, Result> {
}
