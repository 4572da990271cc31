/*
 * Fills in DvrChoiceSetting's hooks for the photo size under key "capture". With nothing stored,
 * "0" marks the first row, 12M. Tapping the third row sends par 2 and stores "2".
 */
package com.example.administrator.dazhi_dvr.module.setting;

import com.example.administrator.dazhi_dvr.R;

/** Photo size: cmd 1002, par 0..3 = 12M, 10M, 8M, 5M, stored as the par. */
public class CaptureMode extends DvrChoiceSetting {

    @Override
    protected int titleId() {
        return R.string.ui_photo_size;
    }

    @Override
    protected int cmd() {
        return 1002;
    }

    @Override
    protected String key() {
        return "capture";
    }

    @Override
    protected String defValue() {
        return "0";
    }

    @Override
    protected String[] values() {
        return new String[]{"0", "1", "2", "3"};
    }

    @Override
    protected String[] labels() {
        return new String[]{"12M", "10M", "8M", "5M"};
    }
}
