/*
 * Pairs a tid with a TidConfig that holds its upload interval and whether package names are
 * hashed. Both are immutable, so ConfigManager replaces beans rather than editing them.
 */
package com.transsion.athena.entry.config;

/**
 * The back end's config for one tid.
 */
public class TidConfigBean {
    private final int tid;
    private final TidConfig tidConfig;

    public TidConfigBean(int tid, long uploadInterval, boolean pkgHash) {
        this.tid = tid;
        this.tidConfig = new TidConfig(uploadInterval, pkgHash);
    }

    public int getTid() {
        return tid;
    }

    public TidConfig getTidConfig() {
        return tidConfig;
    }

    public static class TidConfig {
        /**
         * e.g. 3600000 lets the tid upload at most once an hour, and 0 lets it upload at every
         * flush.
         */
        private final long uploadInterval;
        private final boolean pkgHash;

        TidConfig(long uploadInterval, boolean pkgHash) {
            this.uploadInterval = uploadInterval;
            this.pkgHash = pkgHash;
        }

        /**
         * Milliseconds between two uploads of the tid; a negative interval disables the tid.
         */
        public long getUploadInterval() {
            return uploadInterval;
        }

        public boolean isPkgHash() {
            return pkgHash;
        }
    }
}
