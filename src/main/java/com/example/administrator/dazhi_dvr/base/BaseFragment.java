/*
 * Fragment counterpart of BaseActivity, without the locale step: onCreateView inflates the
 * subclass layout and hands the new root to findView, because the fragment's views are not yet in
 * the activity's hierarchy at that point.
 */
package com.example.administrator.dazhi_dvr.base;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Every fragment: inflates its layout, then runs findView, init, initEvents and loadData in that order.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(setViewId(), container, false);
        findView(view);
        init();
        initEvents();
        // loadData runs before the view is returned, so before it is shown on screen.
        loadData();
        return view;
    }

    protected abstract int setViewId();

    protected abstract void findView(View view);

    protected abstract void init();

    protected abstract void initEvents();

    protected abstract void loadData();
}
