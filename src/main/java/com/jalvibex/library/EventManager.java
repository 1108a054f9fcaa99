/*
 * Routes each telemetry kind (traces, touches, general events, logs, network calls, skipped
 * frames, view trees and internal logs) into its own store, and exports each kind from capture
 * files into an output file. Most add methods drop the event unless the agent's disk memory level
 * is normal, while internal logs, system general events and system traces are refused only at
 * Critical. Send methods turn a list of source file names into per-type paths through
 * EventType.resolvePath and the recorder's CaptureStorage, then hand those paths to the matching
 * store. The collectors map ties every EventType except InternalLogs to its store, so new capture
 * files and time changes reach those ten stores together.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogFile;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.event.ViewTreeEvent;
import com.jalvibex.library.util.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class EventManager{
    /**
     * Tag passed to DebugLogger when sendInternalLogs fails.
     */
    private static final String TAG = "u0";

    /**
     * Holds ten stores keyed by type; InternalLogs has no entry, so notifyEvent and
     * getEarliestTimestamp skip the internal log store, which rotateInternalLog opens instead.
     */
    private final HashMap<EventType, AbstractEventStore> collectors = new HashMap<>();

    private final EventTraceStore systemTraces = new EventTraceStore();
    private final EventTraceStore userTraces = new EventTraceStore();
    private final TouchCollector touchEvents = new TouchCollector();
    private final GeneralEventUploader systemGeneralEvents = new GeneralEventUploader();
    private final GeneralEventUploader userGeneralEvents = new GeneralEventUploader();
    private final LogCollector logs = new LogCollector();
    private final NetworkCollector networkEvents = new NetworkCollector();
    /**
     * Takes network events whose isSupplement flag is set; their files are read back during the
     * main network export.
     */
    private final NetworkCollector networkEventsSupplements = new NetworkCollector();
    private final InternalLogCollector internalLogs = new InternalLogCollector();
    private final SkipFrameRecorder skippedFrames = new SkipFrameRecorder();
    private final ViewTreeCollector viewTree = new ViewTreeCollector();

    public EventManager() {
        collectors.put(EventType.SystemTraces, systemTraces);
        collectors.put(EventType.UserTraces, userTraces);
        collectors.put(EventType.TouchEvents, touchEvents);
        collectors.put(EventType.SystemGeneralEvents, systemGeneralEvents);
        collectors.put(EventType.UserGeneralEvents, userGeneralEvents);
        collectors.put(EventType.Logs, logs);
        collectors.put(EventType.NetworkEvents, networkEvents);
        collectors.put(EventType.NetworkEventsSupplements, networkEventsSupplements);
        collectors.put(EventType.SkippedFrames, skippedFrames);
        collectors.put(EventType.ViewTree, viewTree);

        // Runs after the map is filled, so the default system traces are registered before the
        // constructor returns.
        addDefaultTraces();
    }

    public enum EventType{
        UserTraces,
        SystemTraces,
        TouchEvents,
        UserGeneralEvents,
        SystemGeneralEvents,
        Logs,
        InternalLogs,
        NetworkEvents,
        NetworkEventsSupplements,
        SkippedFrames,
        ViewTree;

        /**
         * Maps a type and one source file name to that type's path through the matching
         * CaptureStorage getter; every constant has a case, so null comes back only when a getter
         * returns it.
         */
        public static String resolvePath(EventType type, CaptureStorage storage, String sourcePath)
        {
            String path = null;
            switch(type)
            {
                case UserTraces:
                    path = storage.getUserTracesPath( sourcePath );
                    break;
                case SystemTraces:
                    path = storage.getSystemTracesPath( sourcePath );
                    break;
                case TouchEvents:
                    path = storage.getTouchesPath( sourcePath );
                    break;
                case UserGeneralEvents:
                    path = storage.getUserGeneralEventsPath( sourcePath );
                    break;
                case SystemGeneralEvents:
                    path = storage.getSystemGeneralEventsPath( sourcePath );
                    break;
                case Logs:
                    path = storage.getLogsPath( sourcePath );
                    break;
                case InternalLogs:
                    path = storage.getInternalLogsPath(sourcePath);
                    break;
                case NetworkEvents:
                    path = storage.getNetworkEventsPath( sourcePath );
                    break;
                case NetworkEventsSupplements:
                    path = storage.getNetworkSupplementsPath( sourcePath );
                    break;
                case SkippedFrames:
                    path = storage.getSkippedFramesPath(sourcePath);
                    break;
                case ViewTree:
                    path = storage.getViewtreeEventsPath(sourcePath);
                    break;
            }

            return path;
        }
    }

    public void addNetworkEvent( NetworkEvent networkEvent ){
        // Anything but a normal disk level drops the event without storing it.
        DiskMemoryLevel diskMemoryLevel = AgentCore.getInstance().getDiskMemoryLevel();
        if (!DiskMemoryLevel.isNormal(diskMemoryLevel))
            return;

        // The custom part's no_body_reason overwrites the top-level one, even when the custom
        // value is null.
        if (networkEvent.custom != null) {
            networkEvent.no_body_reason = networkEvent.custom.no_body_reason;
        }

        // The isSupplement flag picks the store, so supplements and main events land in separate
        // files.
        if(networkEvent.isSupplement ){
            networkEventsSupplements.addEvent(networkEvent, false);
        }
        else {
            networkEvents.addEvent(networkEvent, false);
        }
    }

    public void sendNetworkEvents( List<String> sourceFiles, long bugTime, String outputFilePath ) throws IOException {
        EventCollector eventCollector = new EventCollector();

        // Supplements are read first, limited by bugTime, so their collected events can be passed
        // to the main network export; sourceFiles is resolved once per type.
        List<String> networkSupplementFiles = resolvePaths(EventType.NetworkEventsSupplements, sourceFiles);
        networkEventsSupplements.readEventsFromFiles( networkSupplementFiles, bugTime, eventCollector);

        List<String> networkFiles = resolvePaths(EventType.NetworkEvents, sourceFiles);
        networkEvents.sendNetworkEvents( networkFiles, bugTime, outputFilePath, eventCollector.getEvents() );
    }

    public void sendSystemGeneralEvents(List<String> sourceFiles, long timestamp, String outputFilePath ) throws IOException {
        List<String> filePaths = resolvePaths(EventType.SystemGeneralEvents, sourceFiles);
        systemGeneralEvents.sendEvents( filePaths, timestamp, outputFilePath );
    }

    /**
     * Returns true when an exported internal log line tells of an error or exception. On any
     * exception, the output file is overwritten with a version 1 document holding one error entry,
     * and false is returned.
     */
    public boolean sendInternalLogs(String outputFilePath) throws IOException {
        InternalLogFile internalLogFiles = new InternalLogFile();
        internalLogFiles.version = 1;
        internalLogFiles.logs = new ArrayList<>();
        try {
            // The recorder's sorted log files are recorded with addUnregisteredFileNames before
            // they are exported.
            List<String> filePaths = getFilePaths(AgentCore.getInstance().getRecorder().getSortedLogFiles(true));
            AgentCore.getInstance().getRecorder().addUnregisteredFileNames(filePaths);

            // The detector is filled during the export, so hasError is read only after
            // sendInternalLogs returns.
            InternalLogCollector.ErrorDetector internalLog = new InternalLogCollector.ErrorDetector();
            internalLogs.sendInternalLogs(filePaths, 0, outputFilePath, internalLog);

            return internalLog.hasError();
        }
        catch (Exception e) {
            InternalLogEvent ie = DebugLogger.logError( TAG, "Failed to get internal log for sending", e );
            // DebugLogger may return null; an empty InternalLogEvent keeps the written document at
            // exactly one entry.
            ie = (ie == null) ? new InternalLogEvent() : ie;
            internalLogFiles.logs.add(ie);

            String json = JsonUtils.toJsonString(internalLogFiles.toJsonObject());
            // The false flag overwrites rather than appends, so any partial output from the failed
            // export is replaced.
            FileUtils.write(new File(outputFilePath), json, Charset.defaultCharset(), false);
        }

        return false;
    }

    public void sendTouchEvents( List<String> sourceFiles, long bugTime, String outputFilePath ) throws IOException {
        // Skipped frames are read first, limited by bugTime, and passed to exportTouches with the
        // touch files.
        List<String> skipEventsFiles = resolvePaths( EventType.SkippedFrames, sourceFiles );
        List<SkipFrameEvent> skipEvents = skippedFrames.readSkipFrames( skipEventsFiles, bugTime );
        List<String> touchesEventsFiles = resolvePaths( EventType.TouchEvents, sourceFiles );
        touchEvents.exportTouches( touchesEventsFiles, bugTime, outputFilePath, skipEvents );
    }

    public enum VisibilityState {
        Foreground("foreground"),
        Background("background"),
        ;
        private String state;
        @Override
        public String toString(){
            return state;
        }
        /**
         * Matches the lowercase labels exactly: "background" gives Background, while "Background"
         * or null gives null.
         */
        public static VisibilityState fromString(String str){
            for (VisibilityState state : values()) {
                if (state.toString().equals(str)) {
                    return state;
                }
            }
            return null;
        }
        VisibilityState(String state){
            this.state = state;
        }
    }

    /**
     * Carries a lowercase label returned by toString; unlike VisibilityState it has no parser.
     */
    public enum PauseState {
        Paused("paused"),
        Active("active"),
        ;

        private String state;

        PauseState(String state) {
            this.state = state;
        }

        @Override
        public String toString() {
            return state;
        }
    }

    public void sendUserGeneralEvents(List<String> sourceFiles, long timestamp, String outputFilePath) throws IOException {
        List<String> filePaths = resolvePaths(EventType.UserGeneralEvents, sourceFiles);
        userGeneralEvents.sendEvents( filePaths, timestamp, outputFilePath );
    }

    public void sendUserTraces(List<String> sourceFiles, long timestamp, String outputFilePath) throws IOException {
        List<String> filePaths = resolvePaths(EventType.UserTraces, sourceFiles);
        userTraces.exportTraces( filePaths, timestamp, outputFilePath );
    }

    public void sendViewTree(List<String> sourceFiles, long timestamp, String outputFilePath) throws IOException {
        // Calls awaitWrite on the view tree store before its files are resolved and exported.
        viewTree.awaitWrite();
        List<String> filePaths = resolvePaths(EventType.ViewTree, sourceFiles);
        viewTree.exportEvents( filePaths, timestamp, outputFilePath );
    }

    /**
     * Only for a session key of "xamarin" in any case and the "view" trace, trims a string value
     * to the text after its last dot: "App.Pages.MainPage" becomes "MainPage", while "App." is
     * left as is because nothing follows the dot.
     */
    private static final void fixXamarinViewName(String traceName, TraceEvent event){
        if("xamarin".equalsIgnoreCase(AgentCore.getInstance().getSessionKey()) && "view".equals(traceName) ){
            if(event != null && (event.value instanceof String)){
                String viewName = (String)event.value;
                int index = viewName.lastIndexOf(46); //.
                if(index >= 0 && (index + 1<viewName.length())){
                    event.value = viewName.substring(index + 1);
                }
            }
        }
    }

    public boolean addUserTrace(String traceName, TraceEvent traceEvent){
        // Anything but a normal disk level drops the trace and returns false.
        DiskMemoryLevel diskMemoryLevel = AgentCore.getInstance().getDiskMemoryLevel();
        if (!DiskMemoryLevel.isNormal(diskMemoryLevel))
            return false;

        // A name with the three-underscore prefix and more after it goes to the system traces with
        // the prefix cut, so "___view" is stored as "view"; a bare "___" stays a user trace.
        if(traceName != null && traceName.startsWith("___") && traceName.length() > 3){
            return addSystemTrace(traceName.substring(3), traceEvent);
        }

        return userTraces.addEvent(traceName, traceEvent);
    }

    public void logInfo(String info) {
        logMessage(info, null);
    }

    public boolean isLogFileActive(String logFileName) {
        if (internalLogs == null) {
            return false;
        }

        // Only the file-name part of the internal store's key is compared, so callers pass a bare
        // file name rather than a path.
        String activeFile = internalLogs.getKey();
        if (activeFile == null) {
            return false;
        }

        return ObjectUtils.equals(FilenameUtils.getName(activeFile), logFileName);
    }

    /**
     * A null level falls back to the collector's default level; the source is always Jalvibex.
     */
    public void logMessage(String message, JalvibexLogLevel logLevel) {
        DiskMemoryLevel diskMemoryLevel = AgentCore.getInstance().getDiskMemoryLevel();
        if (!DiskMemoryLevel.isNormal(diskMemoryLevel))
            return;

        if (logLevel == null) {
            logLevel = logs.getLogLevel();
        }
        // The level is stored as its integer value.
        logs.addEvent(
            new LogEvent().
                withSource(LogEvent.LogSource.Jalvibex).
                withLevel(logLevel.getIntValue()).
                withMessage(message), false);
    }

    public Object getTraceValue(String traceName) {
        // Looks only in the system trace store.
        return systemTraces.latestValue(traceName);
    }

    /**
     * Registers eleven system traces: view, network and app_state as strings, the other eight as
     * numbers.
     */
    private void addDefaultTraces() {
        systemTraces.addTrace( new Trace().withType(Trace.Type.String.toString()).withName("view") );
        systemTraces.addTrace( new Trace().withType(Trace.Type.Number.toString()).withName("cpu") );
        systemTraces.addTrace( new Trace().withType(Trace.Type.Number.toString()).withName("app_cpu") );
        systemTraces.addTrace( new Trace().withType(Trace.Type.Number.toString()).withName("thermal_state") );
        systemTraces.addTrace( new Trace().withType(Trace.Type.Number.toString()).withName("ram_mem_system_free") );
        systemTraces.addTrace( new Trace().withType(Trace.Type.Number.toString()).withName("disk_mem_free") );
        systemTraces.addTrace( new Trace().withType(Trace.Type.Number.toString()).withName("sd_card_total") );
        systemTraces.addTrace( new Trace().withType(Trace.Type.Number.toString()).withName("sd_card_free") );
        systemTraces.addTrace( new Trace().withType(Trace.Type.String.toString()).withName("network") );
        systemTraces.addTrace( new Trace().withType(Trace.Type.String.toString()).withName("app_state") );
        systemTraces.addTrace( new Trace().withType(Trace.Type.Number.toString()).withName("orientation") );
    }

    public void addLogEvent(LogEvent logEvent) {
        DiskMemoryLevel diskMemoryLevel = AgentCore.getInstance().getDiskMemoryLevel();
        if (!DiskMemoryLevel.isNormal(diskMemoryLevel))
            return;

        logs.addEvent(logEvent, false);
    }

    public void addInternalLogEvent(InternalLogEvent logEvent) {
        DiskMemoryLevel diskMemoryLevel = AgentCore.getInstance().getDiskMemoryLevel();
        // Internal logs are refused only at Critical, so they are still stored at levels where
        // user data is dropped; they are also the only store added with true here besides user
        // general events.
        if (diskMemoryLevel == DiskMemoryLevel.Critical) {
            return;
        }

        internalLogs.addEvent(logEvent, true);
    }

    public void sendSystemTraces(List<String> sourceFiles, long timestamp, String outputFilePath) throws IOException {
        List<String> filePaths = resolvePaths(EventType.SystemTraces, sourceFiles);
        systemTraces.exportTraces( filePaths, timestamp, outputFilePath );
    }

    public void sendLogs(List<String> sourceFiles, long timestamp, String outputFilePath) throws IOException {
        List<String> filePaths = resolvePaths(EventType.Logs, sourceFiles);
        logs.collectLogs(filePaths, timestamp, outputFilePath);
    }

    /**
     * The isSystem flag is passed on unchanged, whereas addUserGeneralEvent always passes true.
     */
    public void addSystemGeneralEvent(GeneralEvent event, boolean isSystem){
        DiskMemoryLevel diskMemoryLevel = AgentCore.getInstance().getDiskMemoryLevel();
        if (diskMemoryLevel == DiskMemoryLevel.Critical)
            return;

        systemGeneralEvents.addEvent(event, isSystem);
    }

    public void addUserGeneralEvent(GeneralEvent event){
        DiskMemoryLevel diskMemoryLevel = AgentCore.getInstance().getDiskMemoryLevel();
        if (!DiskMemoryLevel.isNormal(diskMemoryLevel))
            return;

        // Any value that is not null, Boolean, String or text NumberUtils reads as a number is
        // replaced in place by its debug JSON string: an Integer 5 is kept because "5" parses,
        // while a List becomes its debug string.
        if(event != null && event.params != null){
            for(Map.Entry<String, Object> pair : event.params.entrySet()){
                if(pair.getValue() != null && (!(pair.getValue() instanceof Boolean)) && !(pair.getValue() instanceof String) && !NumberUtils.isNumber(pair.getValue().toString())){
                    pair.setValue(JsonUtils.toDebugString(pair.getValue(), false));
                }
            }
        }

        userGeneralEvents.addEvent(event, true);
    }

    public boolean addSystemTrace(String traceName, TraceEvent traceEvent) {
        // The disk_memory_level trace skips the disk check, so it is stored even at Critical.
        if (!"disk_memory_level".equals(traceName)) {
            DiskMemoryLevel diskMemoryLevel = AgentCore.getInstance().getDiskMemoryLevel();
            if (diskMemoryLevel == DiskMemoryLevel.Critical) {
                // At Critical any other trace still reaches the listener but is not stored, and
                // false is returned.
                systemTraces.notifyListener(traceName, traceEvent);
                return false;
            }
        }

        // The Xamarin trim runs before storing, so the stored value is the shortened one.
        fixXamarinViewName(traceName, traceEvent);
        return systemTraces.addEvent(traceName, traceEvent);
    }

    /**
     * Sets the listener that addSystemTrace also calls directly when a trace is refused at
     * Critical.
     */
    public void addSystemTraceListener(EventListener eventListener) {
        systemTraces.setListener( eventListener );
    }

    /**
     * Returns what findMaxTimestamp finds across the resolved system trace files.
     */
    public long getSystemTracesSize(List<String> sourceFiles) throws IOException {
        List<String> filePathRes = resolvePaths(EventType.SystemTraces, sourceFiles);
        return systemTraces.findMaxTimestamp( filePathRes );
    }

    /**
     * Sets every mapped store's latest event time to the given time, at which a capture fragment
     * ends; internal logs are left alone.
     */
    public void onTimeChanged( long timestamp ){
        Iterator<AbstractEventStore> iterator = collectors.values().iterator();

        while( iterator.hasNext() ){
            iterator.next().setMaxTimestamp( timestamp );
        }
    }

    /**
     * Returns the max timestamp of the first store, in HashMap iteration order, whose
     * getMaxTimestamp is not null, or the current time when no store has one.
     */
    public long getEarliestTimestamp() {
        Iterator<AbstractEventStore> iterator = collectors.values().iterator();

        while (iterator.hasNext()){

            AbstractEventStore collector = iterator.next();

            if (collector == null) {
                continue;
            }

            Long timestamp = collector.getMaxTimestamp();

            if (timestamp != null) {
                return timestamp;
            }

        }

        return System.currentTimeMillis();
    }

    /**
     * For each mapped store, resolves that store's own path for the source file and opens it with
     * the event time, so all ten stores move to the new capture file together.
     */
    public void notifyEvent(String sourceFile, long eventTime, boolean isSystem ) {
        CaptureStorage captureStorage = AgentCore.getInstance().getRecorder();
        for(Map.Entry<EventType, AbstractEventStore> stores : collectors.entrySet()) {
            String resolvedFile = EventType.resolvePath(stores.getKey(), captureStorage, sourceFile);
            stores.getValue().openFile(resolvedFile, Long.valueOf(eventTime), isSystem, true);
        }
    }

    public void rotateInternalLog(boolean isLastFile) {
        // The new internal log file is named from the current time in milliseconds and registered
        // as a fragment only when openFile returns true.
        String logFilePathUnresolved = AgentCore.getInstance().getRecorder().getLogFilePath(String.valueOf(System.currentTimeMillis()));
        if(internalLogs.openFile(logFilePathUnresolved, null, true, isLastFile)){
            AgentCore.getInstance().getRecorder().registerFragment(FilenameUtils.getName(logFilePathUnresolved));
        }
    }

    public void addTouchEvent( TouchEvent touch ){
        DiskMemoryLevel diskMemoryLevel = AgentCore.getInstance().getDiskMemoryLevel();
        if (!DiskMemoryLevel.isNormal(diskMemoryLevel))
            return;

        touchEvents.addEvent(touch, false);
    }

    public void addViewTreeEvent(ViewTreeEvent eventModel) {
        DiskMemoryLevel diskMemoryLevel = AgentCore.getInstance().getDiskMemoryLevel();
        if (!DiskMemoryLevel.isNormal(diskMemoryLevel))
            return;

        viewTree.addEvent( eventModel, false );
    }

    public void addSystemTraceObserver( TraceEventsProvider traceObserver ){
        systemTraces.setSource( traceObserver );
    }

    public void addSkippedFrameEvent( SkipFrameEvent skippedFrame ){
        DiskMemoryLevel diskMemoryLevel = AgentCore.getInstance().getDiskMemoryLevel();
        if (!DiskMemoryLevel.isNormal(diskMemoryLevel))
            return;

        skippedFrames.addEvent(skippedFrame, false);
    }

    /**
     * Converts the File array to paths, keeping its order.
     */
    private List<String> getFilePaths(File[] files){
        List<String> r = new ArrayList<>( files.length );
        for(File f: files){
            r.add( f.getPath() );
        }
        return r;
    }

    /**
     * Returns one resolved path per source name, in input order, for the given type.
     */
    private List<String> resolvePaths( EventType eventType, List<String> sourceFilesFileName ){
        CaptureStorage storage = AgentCore.getInstance().getRecorder();
        List<String> pathRes = new ArrayList<String>( sourceFilesFileName.size() );
        for( int i = 0; i < sourceFilesFileName.size(); i++ ){
            pathRes.add( EventType.resolvePath(eventType, storage, sourceFilesFileName.get( i )) );
        }

        return pathRes;
    }
}
