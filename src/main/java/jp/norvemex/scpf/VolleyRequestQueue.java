package jp.norvemex.scpf;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Volley request queue singleton
 *
 * One queue (and one response cache) for the whole application.
 */
public class VolleyRequestQueue {
    private static VolleyRequestQueue mInstance;
    private static Context mCtx;
    private RequestQueue mRequestQueue;

    private VolleyRequestQueue(Context context) {
        mCtx = context;
        // mCtx must be set first because getRequestQueue() reads it.
        mRequestQueue = getRequestQueue();
    }

    /**
     * synchronized so two threads cannot create two queues; the context from the first call is
     * kept and later ones are ignored.
     */
    public static synchronized VolleyRequestQueue getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleyRequestQueue(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // getApplicationContext() keeps the queue from leaking an Activity
            mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
}
