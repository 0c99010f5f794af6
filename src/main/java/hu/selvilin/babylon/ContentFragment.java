/*
 * Shows the current content's name and image, read from the ContentManagerService that
 * MainActivity keeps in a static field. It reads them in onCreate and fills in any still empty in
 * onCreateView. While its view exists it listens for local "newContent" broadcasts and rereads
 * them. Each refresh queues an image download through the shared request queue and sets the name
 * text on the UI thread. The receiver is registered in onCreateView and unregistered in
 * onDestroyView, so updates are only handled while the views they write to exist.
 */
package hu.selvilin.babylon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

public class ContentFragment extends Fragment  {

    private static final String LOG_TAG = "ContentFragment";
    private static final String NEW_CONTENT = "newContent";

    private String name = "";
    private String imageUrl = "";

    private ImageRequest imageRequest;
    private ImageView pngContentView;
    private TextView nameView;

    /**
     * The service sends "newContent" with sendBroadcastSync after it has set the new title and
     * image URL. This receiver therefore runs on the sender's thread and rereads values that are
     * already current.
     */
    private BroadcastReceiver msgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            Log.d(LOG_TAG, "Receiving broadcast message: " + intent.getAction());
            switch (intent.getAction()) {
                case NEW_CONTENT:
                    name = MainActivity.contentManagerService.getName();
                    imageUrl = MainActivity.contentManagerService.getImgUrl();
                    updateContent();
                    break;
            }
        }
    };

    public static ContentFragment newInstance() {
        ContentFragment fragment = new ContentFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Requires MainActivity.contentManagerService to be bound already; both getters are called
        // on it without a null check.
        name = MainActivity.contentManagerService.getName();
        imageUrl = MainActivity.contentManagerService.getImgUrl();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_content, container, false);
        pngContentView = (ImageView) rootView.findViewById(R.id.png_content);
        nameView = (TextView) rootView.findViewById(R.id.txt_content);
        Typeface tf = Typeface.createFromAsset(rootView.getContext().getAssets(), "fonts/exo/Exo-Thin.otf");
        nameView.setTypeface(tf);

        // Covers the case where the service had no title or image yet when onCreate ran. Both
        // values are read again before the view is first filled.
        if (name.isEmpty()) {
            name = MainActivity.contentManagerService.getName();
        }
        if (imageUrl.isEmpty()) {
            imageUrl = MainActivity.contentManagerService.getImgUrl();
        }

        // Registered here and unregistered in onDestroyView. A broadcast sent while the fragment
        // has no view is missed; the next onCreateView rereads the current values instead.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(msgReceiver,
                new IntentFilter(NEW_CONTENT));

        updateContent();

        return rootView;
    }

    private void updateContent(){
        Log.d(LOG_TAG, "Update content."+ "\nName: " + name + "\nImage url: " + imageUrl );
        // A maximum width and height of 0 ask Volley for the full-size bitmap. The error listener
        // does nothing, so a failed download leaves the image view showing its previous bitmap.
        imageRequest = new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                pngContentView.setImageBitmap(response);
            }
        }, 0, 0, ImageView.ScaleType.FIT_CENTER, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        MySingleton.getInstance(getActivity()).addToRequestQueue(imageRequest);
        // The text is always set through runOnUiThread. This works whether updateContent was
        // reached from a lifecycle call or from the synchronous broadcast on the service's thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nameView.setText(name);
            }
        });
    }


    @Override
    public void onDestroyView() {
        Log.e(LOG_TAG, "onDestroyView");
        // Matches the registration in onCreateView, so a destroyed view is never updated by a
        // later broadcast.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(msgReceiver);
        super.onDestroyView();

    }
}
