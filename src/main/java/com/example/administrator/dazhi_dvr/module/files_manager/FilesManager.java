package com.example.administrator.dazhi_dvr.module.files_manager;

import android.content.Intent;
import android.view.View;

import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.module.dvr_files.ui.LockVideoList;
import com.example.administrator.dazhi_dvr.module.dvr_files.ui.PhotoList;

import org.videolan.libvlc.VLCApplication;

/**
 * The recorder's files: its photos (the PhotoList fragment) and a way into the locked videos.
 */
public class FilesManager extends BaseActivity {

    @Override
    protected int setViewId() {
        return R.layout.files_manager;
    }

    /**
     * This screen has no views of its own; PhotoList finds its views in its own layout.
     */
    @Override
    protected void findView() {
    }

    @Override
    protected void init() {
        VLCApplication.addActivity(this);
        // PhotoList fetches only while the flag is "off", so each visit fetches once.
        PreferenceUtil.commitString("isClickPhoto", "off");
        // PhotoList goes into fragment_container of files_manager, added rather than replacing
        // anything.
        getFragmentManager().beginTransaction()
                .add(R.id.fragment_container, new PhotoList())
                .commit();
    }

    @Override
    protected void initEvents() {
    }

    @Override
    protected void loadData() {
    }

    /**
     * Opens the locked video list with this screen beneath it.
     */
    public void lockVideo(View view) {
        startActivity(new Intent(FilesManager.this, LockVideoList.class));
    }

    public void closeFilesManager(View view) {
        finish();
    }
}
