package com.jalreza.de.units;

import com.jalreza.de.full.R;

/**
 * Each constant knows which DialogHelper dialog it opens. Constants are singletons, so a payload
 * stays on the constant until it is replaced.
 */
public enum AppNotification {
    InApp {
        @Override
        public void display(DialogHelper dialogHelper) {
            dialogHelper.showInAppDialog();
        }
    },

    HQVideosInFullVersion {
        @Override
        public void display(DialogHelper dialogHelper) {
            dialogHelper.showVideoDownloadDialog(R.string.cVIDEO_HQ_CAN_DOWNLOAD);
        }
    },

    DeviceLimitExceeded {
        @Override
        public void display(DialogHelper dialogHelper) {
            dialogHelper.showMessageDialog(R.string.cDEVICE_LIMIT);
        }
    },
    PrelimaryLernsystemLicence {
        @Override
        public void display(DialogHelper dialogHelper) {
            dialogHelper.showLoginDialog(R.string.cSYNC_PRELIMARY_LOGIN);
        }
    },
    FirstLernsystemLogin {
        @Override
        public void display(DialogHelper dialogHelper) {
            dialogHelper.showFirstLoginDialog();
        }
    },
    LernsystemLoginUnlock {
        // Set only through setPayload. Displaying before any payload arrives passes null.
        private String unlockKey;

        @Override
        public void display(DialogHelper dialogHelper) {
            dialogHelper.showUnlockDialog(unlockKey);
        }

        @Override
        public void setPayload(String payload) {
            unlockKey = payload;
        }
    },
    /**
     * Shows the same dialog and action as LernsystemLicenceExpired.
     */
    AppLocked {
        @Override
        public void display(DialogHelper dialogHelper) {
            dialogHelper.showDialogWithAction(R.string.cLERNSYSTEM_LICENCE_EXPIRED, DialogHelper.DialogAction.INAPP_ONLINE);
        }
    },
    LernsystemLicenceExpired {
        @Override
        public void display(DialogHelper dialogHelper) {
            dialogHelper.showDialogWithAction(R.string.cLERNSYSTEM_LICENCE_EXPIRED, DialogHelper.DialogAction.INAPP_ONLINE);
        }
    },
    LernsystemLicenceChangedToBounce {
        @Override
        public void display(DialogHelper dialogHelper) {
            dialogHelper.showLicenceChangedDialog();
        }
    };

    public abstract void display(DialogHelper dialogHelper);

    /**
     * Every constant except LernsystemLoginUnlock ignores the payload.
     */
    public void setPayload(String payload) {

    }
}
