package com.jalvibex.library.lifecycle;

public enum LifecycleEventTypes {
    Launched,
    RelaunchedAfterCrash,
    Started,
    Stopped,
    Paused,
    Resumed,
    BeforeFeedbackShown,
    BeforeReportShown,
    BeforeReportAssembled,
    AfterReportAssembled,
    BeforeReportUploaded,
    AfterReportUploaded
}
