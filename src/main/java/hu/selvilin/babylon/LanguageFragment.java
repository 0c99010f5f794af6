package hu.selvilin.babylon;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.util.ArrayList;

/**
 * Lists the languages of the "languages" argument, each with its flag and name, and hands the
 * tapped one to the activity it is attached to.
 */
public class LanguageFragment extends Fragment {

    private static final String LOG_TAG = "LanguageFragment";

    public interface LanguageChooseListener {
        void onLanguageChoosen(Language language);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_language, container, false);
        LinearLayout languagesView = (LinearLayout) rootView.findViewById(R.id.languages);
        ArrayList<Language> languages = getArguments().getParcelableArrayList("languages");

        for (final Language language : languages) {
            View itemView = inflater.inflate(R.layout.item_language, languagesView, false);
            final ImageView flagView = (ImageView) itemView.findViewById(R.id.flag);
            ((TextView) itemView.findViewById(R.id.name)).setText(language.getText());
            MySingleton.getInstance(getActivity()).addToRequestQueue(new ImageRequest(language.getFlagUrl(), new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    flagView.setImageBitmap(response);
                }
            }, 0, 0, ImageView.ScaleType.FIT_CENTER, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LanguageChooseListener) getActivity()).onLanguageChoosen(language);
                }
            });
            languagesView.addView(itemView);
        }
        return rootView;
    }
}
