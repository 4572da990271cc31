/*
 * Bean tree matching a listing that holds several files. XmlToJson turns repeated ALLFile elements
 * into a JSONArray, so ALLFile is a List here, with each entry holding one File with NAME, FPATH,
 * SIZE and ATTR. VLCApplication.noOneFile records which of this class and OneVideoListInfo
 * applies, as the casts in LockVideoEdit show.
 */
package com.example.administrator.dazhi_dvr.module.dvr_files.bean;

import java.util.List;

/**
 * The recorder's file list (cmd 3015/3030) when it holds several files.
 */
public class VideoListInfo {

    private LISTBean LIST;

    public LISTBean getLIST() {
        return LIST;
    }

    public static class LISTBean {

        /**
         * Holds one entry per ALLFile element, in document order.
         */
        private List<ALLFileBean> ALLFile;

        public List<ALLFileBean> getALLFile() {
            return ALLFile;
        }

        public static class ALLFileBean {

            private FileBean File;

            public FileBean getFile() {
                return File;
            }

            public static class FileBean {

                private String NAME;
                private String FPATH;
                private int SIZE;
                private int ATTR;

                public String getNAME() {
                    return NAME;
                }

                public String getFPATH() {
                    return FPATH;
                }

                public int getSIZE() {
                    return SIZE;
                }

                public int getATTR() {
                    return ATTR;
                }
            }
        }
    }
}
