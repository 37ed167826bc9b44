/*
 * Seven boolean switches for a sync run, each with a getter and setter. DEFAULT and the
 * no-argument constructor differ in one value. DEFAULT turns verifyHooks on, while resetDefaults,
 * which the no-argument constructor calls, turns it off; the other six values match.
 */
package org.tmatesoft.translator.sync2;

public class SyncFlags {
        /**
         * A single shared instance whose setters still work, so a change made through DEFAULT is
         * seen by every holder of it.
         */
        public static final SyncFlags DEFAULT = new SyncFlags(true, true, true, true, true, false, false);
    
        private boolean checkStatus;
        private boolean verifyHooks;
        private boolean allowUpdate;
        private boolean keepLocks;
        private boolean recursive;
        private boolean dryRun;
        private boolean quiet;
        
        /**
         * All seven parameters are plain booleans in this fixed order, so swapped arguments still
         * compile and silently set the wrong switches.
         */
        public SyncFlags(boolean checkStatus, boolean verifyHooks, boolean allowUpdate, boolean keepLocks, boolean recursive, boolean dryRun, boolean quiet) {
            this.checkStatus = checkStatus;
            this.verifyHooks = verifyHooks;
            this.allowUpdate = allowUpdate;
            this.keepLocks = keepLocks;
            this.recursive = recursive;
            this.dryRun = dryRun;
            this.quiet = quiet;
        }
        
        public SyncFlags() {
            resetDefaults();
        }
        
        /**
         * Overwrites all seven fields, so calling it later returns an instance to the no-argument
         * state regardless of what was set before.
         */
        public void resetDefaults() {
            setKeepLocks(true);
            setCheckStatus(true);
            setVerifyHooks(false);
            setAllowUpdate(true);
            setQuiet(false);
            setRecursive(true);
            setDryRun(false);
        }

        public boolean isCheckStatus() {
            return checkStatus;
        }
        
        public void setCheckStatus(boolean checkStatus) {
            this.checkStatus = checkStatus;
        }
        
        public boolean isVerifyHooks() {
            return verifyHooks;
        }
        
        public void setVerifyHooks(boolean verifyHooks) {
            this.verifyHooks = verifyHooks;
        }
        
        public boolean isAllowUpdate() {
            return allowUpdate;
        }
        
        public void setAllowUpdate(boolean allowUpdate) {
            this.allowUpdate = allowUpdate;
        }
        
        public boolean isKeepLocks() {
            return keepLocks;
        }
        
        public void setKeepLocks(boolean keepLocks) {
            this.keepLocks = keepLocks;
        }
        
        public boolean isRecursive() {
            return recursive;
        }
        
        public void setRecursive(boolean recursive) {
            this.recursive = recursive;
        }
        
        public boolean isDryRun() {
            return dryRun;
        }
        
        public void setDryRun(boolean dryNnu) {
            this.dryRun = dryNnu;
        }
        
        public boolean isQuiet() {
            return quiet;
        }
        
        public void setQuiet(boolean quiet) {
            this.quiet = quiet;
        }
        
        
    }
