package com.mivorio.dev656972.app844459;

import android.os.AsyncTask;

/**
 * The common type of the track info tasks. A screen keeps whichever task runs in one field of
 * this type, to cancel it when the progress dialog is cancelled or the screen goes away; one
 * screen also starts the tasks through it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
