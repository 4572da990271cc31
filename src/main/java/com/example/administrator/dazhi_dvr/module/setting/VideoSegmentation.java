/*
 * Fills in DvrChoiceSetting's hooks for the segment length. Stored values are the label's number
 * as text while par is the row index, so the last row sends par 3 but stores "10". With nothing
 * stored, "3" marks the second row.
 */
package com.example.administrator.dazhi_dvr.module.setting;

import com.example.administrator.dazhi_dvr.R;

/** Segment length: cmd 2003, par 0..3 = off, 3, 5, 10 minutes. */
public class VideoSegmentation extends DvrChoiceSetting {

    @Override
    protected int titleId() {
        return R.string.ui_segment;
    }

    @Override
    protected int cmd() {
        return 2003;
    }

    @Override
    protected String key() {
        return "subsection";
    }

    @Override
    protected String defValue() {
        return "3";
    }

    @Override
    protected String[] values() {
        return new String[]{"0", "3", "5", "10"};
    }

    @Override
    protected String[] labels() {
        return new String[]{getString(R.string.close), getString(R.string.threeMinutes),
                getString(R.string.fiveMinutes), getString(R.string.tenMinutes)};
    }
}
