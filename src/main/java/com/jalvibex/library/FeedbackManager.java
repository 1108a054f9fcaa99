/*
 * Keeps a local feedback conversation in a MessageStore and syncs it with the server through a
 * JalvibexService that is built once the store has loaded. Four AsyncTasks do the network work:
 * loading an older page, loading messages since a time, sending queued initial messages one at a
 * time, and marking batches of ids as read. Each of them first gets an access token by waiting on
 * the session-creation task, then reports back on the main thread in onPostExecute. initialize
 * must run first, because most store reads block in awaitInitialization until InitializeTask has
 * finished. Syncs are started by a 5-second polling runnable and by a 4-hour schedule that stop()
 * sets up while an OnNewFeedbackListener is present.
 */
package com.jalvibex.library;

import android.os.AsyncTask;

import com.jalvibex.library.feedback.OnNewFeedbackListener;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.EmptyResponse;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.feedback.AddMessageRequest;
import com.jalvibex.library.serverapi.data.feedback.AddMessageResponse;
import com.jalvibex.library.serverapi.data.feedback.GetMessagesResponse;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.serverapi.data.feedback.MarkMessageAsReadRequest;
import com.jalvibex.library.serverapi.data.feedback.MessageType;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;
import com.jalvibex.library.serverapi.data.feedback.User;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.util.StringUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;
import retrofit2.Retrofit;

public class FeedbackManager implements LogCollector2
{
  /**
   * Logger tag used for every error logged in this class, either directly or through getTag().
   */
  private static final String TAG = "w0";

  private static int count = 0;

  /**
   * Current send task; sendNextInitialMessage starts a new one only when this is null or FINISHED,
   * so queued messages go out strictly one request at a time.
   */
  private SendMessageTask sendMessageTask;

  static String getTag()
  {
    return TAG;
  }
  static int getCount()
  {
    return count;
  }

  /**
   * Blocks until the session task completes; every call in this class comes from a doInBackground.
   * Returns null when there is no session task or the session response is missing or invalid.
   */
  public static String getAccessToken() throws ExecutionException, InterruptedException
  {
    return fetchAccessToken();
  }

  /**
   * Fetches up to 20 messages older than the oldest stored real message and merges them into the
   * store; state.allowed is true from loadMessages until onPostExecute runs.
   */
  public class LoadPreviousPageTask
    extends AsyncTask<Void, Integer, AsyncTaskResult<ArrayList<ReceivedMessage>>>
  {
    private LoadPreviousPageTask()
    {
    }

    @Override
    public AsyncTaskResult<ArrayList<ReceivedMessage>> doInBackground(Void... params)
    {
      try
      {
        //noinspection ResultOfMethodCallIgnored
        getCount();
        String accessToken = getAccessToken();
        // A missing token becomes a SessionException of kind NetworkUnavailable, and no request is
        // made.
        if (accessToken == null)
        {
          return new AsyncTaskResult<>(new SessionException("Access token not valid")
            .setErrorKind(SessionException.ErrorKind.NetworkUnavailable));
        }

        // The oldest real message's time is the end of the page; with no real message this is the
        // current time, so the first page ends now.
        final long endTime = getFirstMessageTime();
        final Response<GetMessagesResponse> response = service.getFeedbackMessages(
          SendBundleManager.getInstance().getAppToken(), accessToken,
            TimestampUtils.formatUtc(endTime), 20, isMessageListEmpty()
        ).execute();

        // Success needs an HTTP success, a body, ok set and no server error; anything else becomes
        // a SessionException through buildErrorResult.
        if (response.isSuccessful() && response.body() != null && response.body().ok &&
          response.body().error == null)
        {
          GetMessagesResponse.Data data = response.body().result;
          // Runs on the background thread, so the store already holds the page when onPostExecute
          // notifies listeners.
          handleMessages(data);
          return new AsyncTaskResult<>(data.messages);
        }
        return toAsyncResult(
          response, response.body() == null ? null : response.body().error
        );
      }
      catch (Exception e)
      {
        return new AsyncTaskResult<>(e);
      }
    }

    @Override
    public void onPostExecute(AsyncTaskResult<ArrayList<ReceivedMessage>> result)
    {
      try
      {
        // Reset first, whatever the outcome, so the flag set by loadMessages drops once the
        // attempt ends.
        state.allowed = false;
        if (result.getError() == null)
        {
          // An empty page means no older history is left, so muted is set; otherwise muted is set
          // only once the store holds 500 or more messages.
          if (result.getResult().size() == 0)
          {
            state.muted = true;
          }
          else
          {
            updateMessageLimit();
          }
          for (FeedbackListener listener : getListeners())
          {
            listener.onPreviousMessagesLoaded(result.getResult());
          }
        }
        else
        {
          final SessionException.ErrorKind errorKind =
            SessionException.ErrorKind.fromThrowable(result.getError());
          handleError(result.getError(), errorKind);
          // A network failure sets the category to NetworkRelated, which makes the next periodic
          // sync call loadMessages again; any other failure sets General.
          state.category = errorKind == SessionException.ErrorKind.NetworkUnavailable
            ? IssueFilter.IssueCategory.NetworkRelated
            : IssueFilter.IssueCategory.General;
          for (FeedbackListener listener : getListeners())
          {
            listener.onLoadError();
          }
        }
      }
      catch (Exception|OutOfMemoryError e)
      {
        Logger.logError(FeedbackManager.getTag(), "LoadPreviousPageTask.onPostExecute() failed", e);
      }
    }
  }

  /**
   * Loads older messages, or reports a load error at once when the network is unreachable or
   * SendBundleManager is busy. When offline with an empty store, it first inserts a synthetic
   * greeting so listeners have something to show, and then still signals onLoadError.
   */
  public void loadMessages()
  {
    if (JalvibexManager.getInstance().getNetworkStatus() == NetworkStatus.NotReachable)
    {
      if (getMessages().size() == 0)
      {
        ArrayList<ReceivedMessage> messages = new ArrayList<>();
        synchronized (messageStore)
        {
          final ReceivedMessage message = createSyntheticMessage(messageStore.getUserId());
          messageStore.addReceivedMessage(message);
          messages.add(message);
        }
        for (FeedbackListener listener : getListeners())
        {
          listener.onPreviousMessagesLoaded(messages);
        }
      }
      state.category = IssueFilter.IssueCategory.NetworkRelated;
      for (FeedbackListener listener : getListeners())
      {
        listener.onLoadError();
      }
    }
    else if (SendBundleManager.getInstance().isBusy())
    {
      state.category = IssueFilter.IssueCategory.General;
      for (FeedbackListener listener : getListeners())
      {
        listener.onLoadError();
      }
    }
    else
    {
      // Clearing the category keeps periodic syncs from calling loadMessages again until another
      // network failure.
      state.category = null;
      state.allowed = true;
      new LoadPreviousPageTask().execute();
    }
  }

  /**
   * Posts one queued InitialMessage together with the current environment and user, then swaps it
   * in the store for the server's copy.
   */
  public class SendMessageTask
    extends AsyncTask<Void, Integer, AsyncTaskResult<ReceivedMessage>>
  {
    private final InitialMessage message;
    public SendMessageTask(InitialMessage message)
    {
      this.message = message;
    }

    @Override
    public AsyncTaskResult<ReceivedMessage> doInBackground(Void... params)
    {
      try
      {
        String accessToken = getAccessToken();
        if (accessToken == null)
        {
          return new AsyncTaskResult<>(new SessionException("Access token not valid")
            .setErrorKind(SessionException.ErrorKind.NetworkUnavailable));
        }

        AddMessageRequest request = new AddMessageRequest();
        final AgentCore parent = JalvibexManager.getInstance();
        request.environment = parent.buildEnvironment(AppContextHolder.getApplication());
        request.user = new User();
        request.user.email = parent.getCurrentName();
        request.message = this.message;

        final Response<AddMessageResponse> addMessageResponse = service.addFeedbackMessage(
          SendBundleManager.getInstance().getAppToken(), accessToken, request
        ).execute();
        if (
          addMessageResponse.isSuccessful() &&
          addMessageResponse.body() != null &&
          addMessageResponse.body().ok && addMessageResponse.body().error == null
        )
        {
          ReceivedMessage resultMessage = addMessageResponse.body().result;
          // The server copy gets the request's user and environment attached locally before it
          // replaces the queued message.
          resultMessage.created_by = request.user;
          resultMessage.environment = request.environment;
          // Set only when null, from the store before replaceInitialMessage runs;
          // LoadNewMessagesTask starts from it instead of the current last message time until a
          // successful fetch clears it.
          if (sinceTime == null)
          {
            sinceTime = getLastMessageTime();
          }
          synchronized (messageStore)
          {
            messageStore.replaceInitialMessage(this.message, resultMessage);
          }
          return new AsyncTaskResult<>(resultMessage);
        }
        return toAsyncResult(addMessageResponse, addMessageResponse.body()
          == null ? null : addMessageResponse.body().error);
      }
      catch (Exception e)
      {
        return new AsyncTaskResult<>(e);
      }
    }

    @Override
    public void onPostExecute(AsyncTaskResult<ReceivedMessage> result)
    {
      try
      {
        if (result.getError() == null)
        {
          updateMessageLimit();
          for (FeedbackListener listener : getListeners())
          {
            listener.onMessageSent(message, result.getResult());
          }
          // Cleared because inside onPostExecute the task's status is not yet FINISHED, and
          // sendNextInitialMessage would otherwise refuse to start the next message. On failure
          // nothing here retries; the next sync's sendNextInitialMessage call does.
          sendMessageTask = null;
          sendNextInitialMessage();
        }
        else
        {
          final SessionException.ErrorKind errorKind =
            SessionException.ErrorKind.fromThrowable(result.getError());
          handleError(result.getError(), errorKind);
        }
      }
      catch (Exception|OutOfMemoryError e)
      {
        Logger.logError(FeedbackManager.getTag(), "SendMessageTask.onPostExecute() failed", e);
      }
    }
  }

  /**
   * Sends one batch of ids and, on success, records them as read in the store; the constructor
   * copies the ids so the batch stays fixed.
   */
  public class MarkMessageAsReadTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>>
  {
    private final ArrayList<String> messageIds;

    public MarkMessageAsReadTask(ArrayList<String> ids)
    {
      messageIds = new ArrayList<>(ids);
    }

    @Override
    public AsyncTaskResult<Boolean> doInBackground(Void... params)
    {
      try
      {
        String accessToken = getAccessToken();
        if (accessToken == null)
        {
          return new AsyncTaskResult<>(new SessionException("Access token not valid")
            .setErrorKind(SessionException.ErrorKind.NetworkUnavailable));
        }

        MarkMessageAsReadRequest request = new MarkMessageAsReadRequest();
        request.ids = messageIds;

        final Response<EmptyResponse> addMessageResponse = service.markFeedbackMessageAsRead(
          SendBundleManager.getInstance().getAppToken(), accessToken, request
        ).execute();

        if (addMessageResponse.isSuccessful() && addMessageResponse.body() != null &&
          addMessageResponse.body().ok && addMessageResponse.body().error == null)
        {
          // Waits for InitializeTask so the store has loaded before it is updated.
          awaitInitialization();
          synchronized (messageStore)
          {
            messageStore.markAsRead(messageIds);
          }
          return new AsyncTaskResult<>(true);
        }
        return toAsyncResult(addMessageResponse, addMessageResponse.body()
          == null ? null : addMessageResponse.body().error);
      }
      catch (Exception e)
      {
        return new AsyncTaskResult<>(e);
      }
    }

    @Override
    public void onPostExecute(AsyncTaskResult<Boolean> result)
    {
      try
      {
        if (result.getError() == null)
        {
          // Cleared for the same reason as in SendMessageTask: the status is still RUNNING here.
          // The following call then sends any ids gathered while this batch was in flight.
          markAsReadTask = null;
          markMessagesAsRead();
        }
        else
        {
          final SessionException.ErrorKind errorKind =
            SessionException.ErrorKind.fromThrowable(result.getError());
          handleError(result.getError(), errorKind);
        }
      }
      catch (Exception|OutOfMemoryError e)
      {
        Logger.logError(FeedbackManager.getTag(), "MarkMessageAsReadTask.onPostExecute() failed", e);
      }
    }
  }

  /**
   * Fetches up to 500 messages since sinceTime, or since the last stored message time, and merges
   * them. On success it clears sinceTime and records the poll time.
   */
  public class LoadNewMessagesTask
    extends AsyncTask<Void, Integer, AsyncTaskResult<ArrayList<ReceivedMessage>>>
  {
    private LoadNewMessagesTask()
    {
    }

    @Override
    public AsyncTaskResult<ArrayList<ReceivedMessage>> doInBackground(Void... params)
    {
      try
      {
        String accessToken = getAccessToken();
        if (accessToken == null)
        {
          return new AsyncTaskResult<>(new SessionException("Access token not valid")
            .setErrorKind(SessionException.ErrorKind.NetworkUnavailable));
        }

        // With no real message stored, getLastMessageTime gives 0, so the request starts from the
        // epoch.
        long startTime = sinceTime == null ? getLastMessageTime() : sinceTime;
        final Response<GetMessagesResponse> response = service.getFeedbackMessagesSinceNow(
          SendBundleManager.getInstance().getAppToken(), accessToken,
          TimestampUtils.formatUtc(startTime), 500, isMessageListEmpty()
        ).execute();

        if (response.isSuccessful() && response.body() != null && response.body().ok &&
          response.body().error == null)
        {
          GetMessagesResponse.Data data = response.body().result;
          handleMessages(data);
          sinceTime = null;
          // Persisted through the resource store; stop() uses it to work out the delay of the
          // 4-hour schedule.
          setLastPollTime(System.currentTimeMillis());
          return new AsyncTaskResult<>(data.messages);
        }
        return toAsyncResult(
          response, response.body() == null ? null : response.body().error
        );
      }
      catch (Exception e)
      {
        AsyncTaskResult<ArrayList<ReceivedMessage>> rv =
          new AsyncTaskResult<>(e);
        return rv;
      }
    }

    @Override
    public void onPostExecute(AsyncTaskResult<ArrayList<ReceivedMessage>> result)
    {
      try
      {
        if (result.getError() == null)
        {
          synchronized (messageStore)
          {
            // authorized ends up true only when the store has no messages, and while it is true
            // the periodic sync skips its work.
            setAuthorized(!messageStore.hasMessages());
          }
          // An empty result notifies nobody and skips the limit check.
          if (result.getResult().size() == 0)
          {
            return;
          }
          updateMessageLimit();
          for (FeedbackListener listener : getListeners())
          {
            listener.onNewMessagesLoaded(result.getResult());
          }
        }
        else
        {
          final SessionException.ErrorKind errorKind =
            SessionException.ErrorKind.fromThrowable(result.getError());
          handleError(result.getError(), errorKind);
        }
      }
      catch (Exception|OutOfMemoryError e)
      {
        Logger.logError(FeedbackManager.getTag(), "LoadNewMessagesTask.onPostExecute() failed", e);
      }
    }
  }

  /**
   * Unchecked wrapper over buildErrorResult so each task can return the result as its own result
   * type.
   */
  private static AsyncTaskResult toAsyncResult(
    Response response,
    com.jalvibex.library.serverapi.data.Error error
  )
  {
    //noinspection unchecked
    return buildErrorResult(response, error);
  }

  /**
   * Callbacks run on the main thread from the tasks' onPostExecute, or on whatever thread calls
   * loadMessages, addInitialMessage or addListener.
   */
  public interface FeedbackListener
  {
    void onLoadError();

    void onInitialMessageAdded(InitialMessage message);
    void onMessageSent(InitialMessage sent, ReceivedMessage message);
    void onPreviousMessagesLoaded(ArrayList<ReceivedMessage> messages);
    void onNewMessagesLoaded(ArrayList<ReceivedMessage> messages);
  }

  /**
   * Created once, and an AsyncTask executes only once, so initialize starts it a single time;
   * awaitInitialization blocks on its get().
   */
  private final InitializeTask initializeTask = new InitializeTask();
  /**
   * Shared flags returned by getState(): allowed while a previous-page load runs, muted when no
   * older messages remain or the store reaches 500, and category after a load error.
   */
  private final IssueFilter state = new IssueFilter();

  /**
   * createSyntheticMessage uses this text only when the store's user id is null or empty.
   */
  public void setGreeting(String greeting)
  {
    this.greeting = greeting;
  }

  /**
   * Wraps any failure as a SessionException carrying the HTTP code and the server error. Server
   * error code 14002 also clears the stored session response, so fetchAccessToken returns null
   * until a new response is stored.
   */
  private static <T> AsyncTaskResult<T> buildErrorResult(Response<?> response,
    com.jalvibex.library.serverapi.data.Error error)
  {
    if (error != null)
    {
      if (error.code == 14002)
      {
        JalvibexManager.getInstance().getResourceStore().setCreateSessionResponse(null);
      }
    }
    return new AsyncTaskResult<>(new SessionException("Response code: " + response.code() + "; error: " + error));
  }

  /**
   * Runs the same sync as the 4-hour schedule, but every 5 s while polling is on.
   */
  private final Runnable pollRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      periodicSyncRunnable.run();
    }
  };

  /**
   * Cancels any earlier poll first, so repeated calls leave a single schedule. The first run comes
   * after 5 s, and each later run starts 5 s after the previous one ends.
   */
  public void startPolling()
  {
    final ScheduledThreadPoolExecutor executor =
      JalvibexManager.getInstance().getBackgroundExecutor();
    cancel(pollFuture);
    pollFuture = executor.scheduleWithFixedDelay(pollRunnable, 5000, 5000, TimeUnit.MILLISECONDS);
  }

  // A task scheduled with a delay is removed through its future: executor.remove(runnable) does
  // not find it.
  private volatile ScheduledFuture<?> pollFuture;
  /**
   * Handle for the 4-hour sync set up in stop(); start() and setListener(null) cancel it.
   */
  private volatile ScheduledFuture<?> periodicSyncFuture;

  /**
   * cancel(false) lets a run that is already in progress finish.
   */
  private static void cancel(ScheduledFuture<?> future)
  {
    if (future != null)
    {
      future.cancel(false);
    }
  }

  public void stopPolling()
  {
    cancel(pollFuture);
  }

  /**
   * Points the store at its file before InitializeTask loads it, and restores the persisted
   * authorized flag and poll time; later calls return at once.
   */
  public void initialize(CaptureStorage storage)
  {
    if (initialized)
    {
      return;
    }
    messageStore.setFilePath(storage.getFeedbackMessagesPath());
    authorized = JalvibexManager.getInstance().getResourceStore().isAuthorized();
    lastPollTime = JalvibexManager.getInstance().getResourceStore().getLastPollTime();
    initializeTask.execute();
    initialized = true;
  }

  /**
   * Records the messages as read locally first, then sends the pending ids unless a mark-read
   * batch is already running.
   */
  public void markAsRead(List<ReceivedMessage> messages)
  {
    synchronized (messageStore)
    {
      messageStore.addReadMessageIds(messages);
    }
    markMessagesAsRead();
  }

  /**
   * Queues the message in the store and tells listeners before trying to send. If offline or busy,
   * the message stays among the store's initial messages until a sync calls
   * sendNextInitialMessage.
   */
  public void addInitialMessage(InitialMessage message)
  {
    synchronized (messageStore)
    {
      messageStore.addInitialMessage(message);
    }
    for (FeedbackListener event : getListeners())
    {
      event.onInitialMessageAdded(message);
    }
    sendNextInitialMessage();
  }

  /**
   * Sends the first queued message; each success triggers the next, so the queue drains one
   * request at a time.
   */
  private void sendNextInitialMessage()
  {
    if (
      JalvibexManager.getInstance().getNetworkStatus() == NetworkStatus.NotReachable ||
      SendBundleManager.getInstance().isBusy()
    )
    {
      return;
    }
    if (sendMessageTask != null && sendMessageTask.getStatus() != AsyncTask.Status.FINISHED)
    {
      return;
    }
    ArrayList<InitialMessage> messages = getInitialMessages();
    if (messages.size() != 0)
    {
      sendMessageTask = new SendMessageTask(messages.get(0));
      sendMessageTask.execute();
    }
  }

  /**
   * Loads the store from disk and builds the service off the main thread; store reads that call
   * awaitInitialization block until it finishes.
   */
  public class InitializeTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>>
  {
    private InitializeTask()
    {
    }

    @Override
    public AsyncTaskResult<Boolean> doInBackground(Void... params)
    {
      synchronized (messageStore)
      {
        messageStore.load();
      }
      final Retrofit retrofit = SendBundleManager.getInstance().getRetrofit();
      // service stays null until this runs, so network tasks must start only after initialization.
      service = retrofit.create(JalvibexService.class);
      return new AsyncTaskResult<>(true);
    }

    @Override
    public void onPostExecute(AsyncTaskResult<Boolean> result)
    {
      // only resync automatically when the last message is less than a week old
      if (System.currentTimeMillis() - FeedbackManager.this.getLastMessageTime() < 604800000L)
      {
        periodicSyncRunnable.run();
      }
    }
  }

  /**
   * Skips when uploaded, offline, busy, or authorized with an empty store. Otherwise it hops to
   * the main thread, because AsyncTasks must be started there.
   */
  private final Runnable periodicSyncRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (JalvibexManager.getInstance().isUploaded())
      {
        return;
      }

      if (JalvibexManager.getInstance().getNetworkStatus() == NetworkStatus.NotReachable ||
        SendBundleManager.getInstance().isBusy())
      {
        return;
      }
      synchronized (messageStore)
      {
        if (FeedbackManager.this.authorized && !messageStore.hasMessages())
        {
          return;
        }
      }
      TaskExecutor.runOnMainThread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            // After a network failure, the page load is retried first.
            if (FeedbackManager.this.state.category == IssueFilter.IssueCategory.NetworkRelated)
            {
              FeedbackManager.this.loadMessages();
            }
            FeedbackManager.this.sendNextInitialMessage();
            FeedbackManager.this.markMessagesAsRead();
            // Keeps at most one new-message fetch in flight.
            if (loadNewMessagesTask == null || loadNewMessagesTask.getStatus() == AsyncTask.Status.FINISHED)
            {
              loadNewMessagesTask = new LoadNewMessagesTask();
              loadNewMessagesTask.execute();
            }
          }
          catch (Exception |
                 OutOfMemoryError e)
          {
            Logger.logError(FeedbackManager.getTag(), "Failed to start mLoadNewMessagesTask.", e);
          }
        }
      });
    }
  };

  private final List<FeedbackListener> listeners = new ArrayList<>();

  /**
   * Returns the texts of Developer messages only: an empty list when there are none, or null for
   * null input.
   */
  private static ArrayList<String> extractDeveloperTexts(ArrayList<ReceivedMessage> messages)
  {
    if (messages == null)
    {
      return null;
    }
    ArrayList<String> texts = new ArrayList<>(messages.size());
    for (ReceivedMessage message : messages)
    {
      if (message.type == MessageType.Developer)
      {
        texts.add(message.text);
      }
    }
    return texts;
  }

  /**
   * Network-unavailable, dead-system and socket-timeout failures are expected and not logged; any
   * other failure is logged.
   */
  private void handleError(Throwable throwable, SessionException.ErrorKind errorKind)
  {
    if (!(errorKind == SessionException.ErrorKind.NetworkUnavailable ||
      errorKind == SessionException.ErrorKind.DeadSystem) &&
      !(throwable instanceof SocketTimeoutException))
    {
      Logger.logError(FeedbackManager.getTag(), "FeedbackManager's task failed.", throwable);
    }
  }

  /**
   * Sorts the batch newest first and merges it into the store. When the store was empty, it adds a
   * synthetic greeting to both the store and the batch, then passes the developer texts to the
   * OnNewFeedbackListener.
   */
  private void handleMessages(GetMessagesResponse.Data data)
  {
    ArrayList<ReceivedMessage> messages = data.messages;
    FeedbackMessages.sortNewestFirst(messages);
    ReceivedMessage syntheticMessage = null;

    synchronized (messageStore)
    {
      // A server greeting replaces the stored user id, which createSyntheticMessage uses as its
      // text.
      if (data.greeting != null)
      {
        messageStore.setUserId(data.greeting);
      }

      // Checked before merging, so only the first batch into an empty store gets the synthetic
      // message.
      boolean insertSynthetic = messageStore.getReceivedMessages().size() == 0;
      messageStore.addReceivedMessages((List) messages);
      if (insertSynthetic)
      {
        syntheticMessage = createSyntheticMessage(messageStore.getUserId());

        messageStore.addReceivedMessage(syntheticMessage);
        // At index 0 it comes first for listeners, and as a Developer message its text is also
        // passed to onNewFeedback below.
        messages.add(0, syntheticMessage);
      }
    }

    if (newFeedbackListener != null)
    {
      ArrayList<String> devMessages = extractDeveloperTexts(messages);
      if (!CollectionUtils.isListEmpty(devMessages))
      {
        newFeedbackListener.onNewFeedback(devMessages);
      }
    }
  }

  /**
   * Builds a local, already-read Developer message with a random id; its text is the stored user
   * id, else greeting, else the default greeting resource.
   */
  private ReceivedMessage createSyntheticMessage(String userId)
  {
    ReceivedMessage syntheticMessage = new ReceivedMessage();
    syntheticMessage._id = UUID.randomUUID().toString();
    syntheticMessage.type = MessageType.Developer;
    syntheticMessage.isSynthetic = true;
    syntheticMessage.status = ReceivedMessage.Status.Read;
    if (!StringUtils.isNullOrEmpty(userId))
    {
      syntheticMessage.text = userId;
    }
    else if (!StringUtils.isNullOrEmpty(greeting))
    {
      syntheticMessage.text = greeting;
    }
    else
    {
      syntheticMessage.text =
        AppContextHolder.getApplication().getString(R.string.jalvibex_feedback_default_greeting);
    }
    return syntheticMessage;
  }

  /**
   * get() blocks until session creation ends and throws if that task failed or was cancelled; a
   * null task means no session is being created, so there is no token.
   */
  private static String fetchAccessToken() throws ExecutionException, InterruptedException
  {
    SendBundleManager bundleManager = SendBundleManager.getInstance();
    final AsyncTask<?, ?, ?> sessionTask =
      bundleManager.getCreateSessionTask();
    if (sessionTask == null)
    {
      return null;
    }
    sessionTask.get();
    CreateSessionResponse sessionResp = JalvibexManager.getInstance()
      .getResourceStore().getCreateSessionResponse();
    return sessionResp == null || sessionResp.result == null || sessionResp.result.isInvalid ?
      null : sessionResp.result.access_token;
  }

  /**
   * Locks only while fetching the reference; callers iterate the live list, not a copy.
   */
  private List<FeedbackListener> getListeners()
  {
    synchronized (listeners)
    {
      return listeners;
    }
  }

  private volatile OnNewFeedbackListener newFeedbackListener;
  private volatile boolean started;
  private volatile boolean initialized;

  /**
   * Returns the ids from getReadMessageIds, which markMessagesAsRead sends as its next batch.
   */
  private ArrayList<String> getUnreadMessageIds()
  {
    awaitInitialization();
    synchronized (messageStore)
    {
      return messageStore.getReadMessageIds();
    }
  }

  /**
   * Blocks until the store has loaded; a failure is logged and the caller carries on with what the
   * store holds.
   */
  private void awaitInitialization()
  {
    try
    {
      this.initializeTask.get();
    }
    catch (Exception e)
    {
      Logger.logError(TAG, "FeedbackManager.InitializeTask failed", e);
    }
  }

  /**
   * Moves an existing listener to the end instead of adding it twice; with update true, only a
   * newly added listener receives the current messages through onNewMessagesLoaded.
   */
  public void addListener(FeedbackListener listener, boolean update)
  {
    final boolean alreadyThere;
    synchronized (listeners)
    {
      alreadyThere = listeners.remove(listener);
      listeners.add(listener);
    }
    if (update && !alreadyThere)
    {
      listener.onNewMessagesLoaded(getMessages());
    }
  }

  public void removeListener(FeedbackListener listener)
  {
    synchronized (listeners)
    {
      listeners.remove(listener);
    }
  }

  private volatile boolean authorized;
  private volatile Long sinceTime;
  private volatile Long lastPollTime;
  private volatile String greeting;

  /**
   * This method only sets muted, never clears it.
   */
  private void updateMessageLimit()
  {
    if (getMessages().size() >= 500)
    {
      state.muted = true;
    }
  }

  /**
   * Persisted so initialize can restore it on the next start.
   */
  private void setAuthorized(boolean admin)
  {
    this.authorized = admin;
    JalvibexManager.getInstance().getResourceStore().setAuthorized(this.authorized);
  }

  private void setLastPollTime(long lastPollTime)
  {
    this.lastPollTime = lastPollTime;
    JalvibexManager.getInstance().getResourceStore().setLastPollTime(lastPollTime);
  }

  private LoadNewMessagesTask loadNewMessagesTask;
  private MarkMessageAsReadTask markAsReadTask;

  /**
   * Sends the ids as one batch unless offline, busy or a batch is still in flight.
   */
  private void markMessagesAsRead()
  {
    if (
      JalvibexManager.getInstance().getNetworkStatus() == NetworkStatus.NotReachable ||
      SendBundleManager.getInstance().isBusy()
    )
    {
      return;
    }
    if (markAsReadTask != null && markAsReadTask.getStatus() != AsyncTask.Status.FINISHED)
    {
      return;
    }
    ArrayList<String> ids = getUnreadMessageIds();
    if (ids.size() != 0)
    {
      markAsReadTask = new MarkMessageAsReadTask(ids);
      markAsReadTask.execute();
    }
  }

  private final MessageStore messageStore;
  private volatile JalvibexService service;

  public FeedbackManager()
  {
    this.messageStore = new MessageStore();
  }

  @Override
  public HashMap<String, TraceEvent> getTraceEvents()
  {
    return null;
  }

  /**
   * Cancels the 4-hour sync and clears started, so setListener will not schedule it again until
   * stop() runs.
   */
  @Override
  public void start()
  {
    started = false;
    cancel(periodicSyncFuture);
  }

  /**
   * Sets started and, while an OnNewFeedbackListener is set, schedules the sync every 4 hours
   * (14400000 ms), first due 4 hours after the last poll. A poll 1 hour ago gives a delay of
   * 10800000 ms; a poll more than 4 hours ago gives 0.
   */
  @Override
  public void stop()
  {
    started = true;
    if (newFeedbackListener != null)
    {
      final ScheduledThreadPoolExecutor executor =
        JalvibexManager.getInstance().getBackgroundExecutor();
      cancel(periodicSyncFuture);
      long delay = Math.max(0L, 14400000L -
        (System.currentTimeMillis() - lastPollTime));
      periodicSyncFuture = executor.scheduleWithFixedDelay(periodicSyncRunnable, delay,
        14400000L, TimeUnit.MILLISECONDS);
    }
  }

  public ArrayList<InitialMessage> getInitialMessages()
  {
    awaitInitialization();
    synchronized (messageStore)
    {
      return messageStore.getInitialMessages();
    }
  }

  public IssueFilter getState()
  {
    return state;
  }

  /**
   * Blocks on InitializeTask, so called from the main thread it can wait for the disk load.
   */
  public ArrayList<ReceivedMessage> getMessages()
  {
    awaitInitialization();
    synchronized (messageStore)
    {
      return messageStore.getReceivedMessages();
    }
  }

  /**
   * Unlike getMessages, it does not wait for initialization.
   */
  private boolean isMessageListEmpty()
  {
    synchronized (messageStore)
    {
      return messageStore.getReceivedMessages().size() == 0;
    }
  }

  /**
   * Returns received_on of the list's last element, or 0 when the list is empty or holds only the
   * synthetic message.
   */
  private long getLastMessageTime()
  {
    synchronized (messageStore)
    {
      ArrayList<ReceivedMessage> messages = getMessages();
      if (messages.size() == 0 || (messages.size() == 1 && messages.get(0).isSynthetic))
      {
        return 0;
      }
      return messages.get(messages.size() - 1).received_on;
    }
  }

  /**
   * Skips a synthetic message at index 0: [synthetic, A, B] gives A's time, [A, B] also gives A's,
   * and [] or [synthetic] give the current time.
   */
  private long getFirstMessageTime()
  {
    synchronized (messageStore)
    {
      ArrayList<ReceivedMessage> messages = getMessages();
      int pos = messages.size() >= 1 && messages.get(0).isSynthetic ? 1 : 0;
      if (messages.size() == 0 || (messages.size() == 1 && pos == 1))
      {
        return System.currentTimeMillis();
      }
      return messages.get(pos).received_on;
    }
  }

  /**
   * null cancels the 4-hour sync. Setting the first listener while started is true schedules it
   * through stop(), and the field is assigned before stop() because stop() schedules only when it
   * is non-null.
   */
  public void setListener(OnNewFeedbackListener listener)
  {
    if (listener == null)
    {
      cancel(periodicSyncFuture);
    }
    else if (newFeedbackListener == null && started)
    {
      this.newFeedbackListener = listener;
      stop();
    }
    this.newFeedbackListener = listener;
  }
}
