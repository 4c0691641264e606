/*
 * Fragment that shows the category page layout and reports itself to the tracker as viewed each
 * time its view is created.
 */
package com.ralviren.market;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralviren.analytics.ICanBeTracked;
import com.ralviren.brucha.registration.CurrentApplication;
import com.gamainmodule.R;

public class CategoryViewFragment  extends Fragment implements ICanBeTracked{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        CurrentApplication.getTracker().sendViewed(this);
        return inflater.inflate(R.layout.fragment_category_view, container, false);
    }


    /**
     * Returns the host activity, which is null while the fragment is not attached.
     */
    @Override
    public Context getContext(){
        return getActivity();
    }
}
