/*
 * Fills in DvrChoiceSetting's hooks for two resolutions, storing the height as text rather than
 * the par. Tapping the second row sends par 1 and stores "720". With nothing stored, "1080" marks
 * the first row.
 */
package com.example.administrator.dazhi_dvr.module.setting;

import com.example.administrator.dazhi_dvr.R;

/** Recording resolution: cmd 2002, par 0 = 1080p, par 1 = 720p. */
public class PictureSetting extends DvrChoiceSetting {

    @Override
    protected int titleId() {
        return R.string.ui_resolution;
    }

    @Override
    protected int cmd() {
        return 2002;
    }

    @Override
    protected String key() {
        return "picture";
    }

    @Override
    protected String defValue() {
        return "1080";
    }

    @Override
    protected String[] values() {
        return new String[]{"1080", "720"};
    }

    @Override
    protected String[] labels() {
        return new String[]{"1920*1080p", "1280*720p"};
    }
}
