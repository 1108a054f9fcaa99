package com.jalvibex.library.data;

/**
 * Declaration order matters: isSendingFinished compares ordinals, so new stages must go in their
 * proper position.
 */
public enum BundleGenerationStage {
    /**
     * Start of bundle generation
     */
    SaveData,

    /* All data is saved we are starting to form bundle*/
    FormBundle,

    /* Bundle was formed and we are calling create issue API */
    CreateIssue,

    /* Sending bundle */
    UploadBundle,

    /* CleanUp*/
    Cleanup,

    /* Commit successful cleanup to IssuesQueue*/
    Complete,

    ;

    /**
     *
     * @param currentState
     * @return true for cleanup, commitSuccessful cleanup states.
     */
    public static boolean isSendingFinished(BundleGenerationStage currentState){
        // True for Cleanup and Complete; currentState must be non-null.
        return currentState.ordinal() >= Cleanup.ordinal();
    }
}
