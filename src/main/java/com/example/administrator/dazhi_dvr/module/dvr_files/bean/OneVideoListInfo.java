/*
 * Bean tree matching the converted XML of a listing that holds one file. LIST, ALLFile and File
 * nest as single objects, which is the shape XmlToJson gives when an element name occurs only
 * once. The field names match those keys exactly, and the getters expose the file's NAME, FPATH
 * and SIZE.
 */
package com.example.administrator.dazhi_dvr.module.dvr_files.bean;

/**
 * The recorder's file list (cmd 3015/3030) when it holds one file.
 */
public class OneVideoListInfo {

    private LISTBean LIST;

    public LISTBean getLIST() {
        return LIST;
    }

    public static class LISTBean {

        private ALLFileBean ALLFile;

        public ALLFileBean getALLFile() {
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

                public String getNAME() {
                    return NAME;
                }

                public String getFPATH() {
                    return FPATH;
                }

                public int getSIZE() {
                    return SIZE;
                }
            }
        }
    }
}
