/*
 * Maps each notification kind to one DialogHelper call, so a queue can hold kinds and render each
 * later with the helper of whichever screen is in front. Every constant overrides display. Only
 * LernsystemLoginUnlock also overrides setPayload, which lets it carry text into its dialog.
 */
package com.jalreza.de.units;

import com.jalreza.de.full.R;

public enum AppNotification {
    InApp {
        @Override
        public void display(DialogHelper dialogHelper) {
            dialogHelper.showActionDialogRes(R.string.cALERT_DEMO100, DialogHelper.DialogAction.INAPP);
        }
    },

    HQVideosInFullVersion {
        @Override
        public void display(DialogHelper dialogHelper) {
            dialogHelper.showVideoDownloadPrompt(R.string.cVIDEO_HQ_CAN_DOWNLOAD);
        }
    },

    DeviceLimitExceeded {
        @Override
        public void display(DialogHelper dialogHelper) {
            dialogHelper.showMessageRes(R.string.cDEVICE_LIMIT);
        }
    },
    PrelimaryLernsystemLicence {
        @Override
        public void display(DialogHelper dialogHelper) {
            dialogHelper.showLaterPromptRes(R.string.cSYNC_PRELIMARY_LOGIN);
        }
    },
    FirstLernsystemLogin {
        @Override
        public void display(DialogHelper dialogHelper) {
            dialogHelper.showSyncFirstLogin();
        }
    },
    LernsystemLoginUnlock {
        // The text is stored on the enum constant itself, so it is shared by every user of this
        // constant and each setPayload replaces it. Until setPayload runs, display passes null.
        private String unlockKey;

        @Override
        public void display(DialogHelper dialogHelper) {
            dialogHelper.showMessage(unlockKey);
        }

        @Override
        public void setPayload(String payload) {
            unlockKey = payload;
        }
    },
    AppLocked {
        @Override
        public void display(DialogHelper dialogHelper) {
            // Uses the same message and action as LernsystemLicenceExpired, so the two kinds look
            // identical to the user.
            dialogHelper.showActionDialogRes(R.string.cLERNSYSTEM_LICENCE_EXPIRED, DialogHelper.DialogAction.INAPP_ONLINE);
        }
    },
    LernsystemLicenceExpired {
        @Override
        public void display(DialogHelper dialogHelper) {
            dialogHelper.showActionDialogRes(R.string.cLERNSYSTEM_LICENCE_EXPIRED, DialogHelper.DialogAction.INAPP_ONLINE);
        }
    },
    LernsystemLicenceChangedToBounce {
        @Override
        public void display(DialogHelper dialogHelper) {
            dialogHelper.showLicenceExpired();
        }
    };

    public abstract void display(DialogHelper dialogHelper);

    /**
     * The default does nothing, so payload text pushed with any other kind is dropped.
     */
    public void setPayload(String payload) {

    }
}
