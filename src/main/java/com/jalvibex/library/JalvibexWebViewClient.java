/*
 * Wraps an app's WebViewClient and forwards each callback to it, or to the base WebViewClient when
 * no client was given; some callbacks add work before or after that forwarding. A page start
 * creates a random session id and posts a Before load event. The page finish posts Complete with
 * the same id and clears it, and resource errors post an error event under the open id or a fresh
 * one. When a page commits or finishes, a script is injected unless the page already has its
 * instance, in which case that instance is asked to sync. URL loads may first be handed to another
 * app through an intent.
 */
package com.jalvibex.library;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.provider.Browser;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvibex.library.network.data.NetworkEventType;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

class JalvibexWebViewClient extends WebViewClient {
    private static final String TAG = "l0";

    /**
     * Wrapped client, which may be null; every forwarding method then falls back to the
     * WebViewClient base behaviour.
     */
    private WebViewClient delegate;
    /**
     * Held weakly so this client does not keep the handler reachable; notifyHandler reads it only
     * when no handler is passed in, and volatile makes a newly set reference visible across
     * threads.
     */
    private volatile WeakReference<WebViewScrollSync> handlerRef;
    private PointerListener scaleListener;
    /**
     * Ties a load's Before event to its Complete or error event. It is null between loads, set in
     * onPageStarted and cleared by whichever event ends the load.
     */
    private String sessionId;
    /**
     * Cached injected script text, built once on first use by getScript; it stays null if reading
     * the resource failed, so a later call tries again.
     */
    private String script;
    /**
     * Receives onNegative when a page starts, onNeutral when it finishes and onPositive on an HTTP
     * or resource error.
     */
    private DialogActionListener pageListener;

    public JalvibexWebViewClient(WebViewClient delegate)
    {
        this.delegate = delegate;
    }

    public void setHandler(WebViewScrollSync handler)
    {
        handlerRef = new WeakReference<>(handler);
    }

    @Override
    public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload)
    {
        if (delegate == null) super.doUpdateVisitedHistory(webView, url, isReload);
        else delegate.doUpdateVisitedHistory(webView, url, isReload);
    }

    @Override
    public void onFormResubmission(WebView webView, Message dontResend, Message resend)
    {
        if (delegate == null) super.onFormResubmission(webView, dontResend, resend);
        else delegate.onFormResubmission(webView, dontResend, resend);
    }

    @Override
    public void onLoadResource(WebView webView, String url)
    {
        if (delegate == null) super.onLoadResource(webView, url);
        else delegate.onLoadResource(webView, url);
    }

    @TargetApi(23)
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        // Injection also runs in onPageFinished; injectScript checks the page for its instance
        // each time, so a page that already has it only gets a sync call.
        injectScript(view);
        if (delegate == null) super.onPageCommitVisible(view, url);
        else delegate.onPageCommitVisible(view, url);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // Complete is posted only while a session is open, and the id is then cleared so a second
        // finish without a new start posts nothing. For example, a start posts Before with id X,
        // then the finish posts Complete with X and resets the id to null.
        if(sessionId != null)
        {
            EventDispatcher.getInstance().postWebViewLoadEvent(NetworkEventType.Complete, url, sessionId);
            sessionId = null;
        }

        if (delegate == null) super.onPageFinished(webView, url);
        else delegate.onPageFinished(webView, url);

        if(pageListener != null)
        {
            pageListener.onNeutral();
        }

        injectScript(webView);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon)
    {
        // Any id still open from an earlier load that never finished is overwritten here.
        newSessionId();
        EventDispatcher.getInstance().postWebViewLoadEvent(NetworkEventType.Before, url, sessionId);

        if (delegate == null) super.onPageStarted(webView, url, favicon);
        else delegate.onPageStarted(webView, url, favicon);

        if(pageListener != null)
        {
            pageListener.onNegative();
        }
    }

    @Override
    public void onReceivedClientCertRequest(WebView webView, ClientCertRequest clientCertRequest)
    {
        if (delegate == null) super.onReceivedClientCertRequest(webView, clientCertRequest);
        else delegate.onReceivedClientCertRequest(webView, clientCertRequest);
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
    {
        if (delegate == null) super.onReceivedError(webView, errorCode, description, failingUrl);
        else delegate.onReceivedError(webView, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm)
    {
        if (delegate == null) super.onReceivedHttpAuthRequest(webView, httpAuthHandler, host, realm);
        else delegate.onReceivedHttpAuthRequest(webView, httpAuthHandler, host, realm);
    }

    @TargetApi(23)
    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse)
    {
        if (delegate == null) super.onReceivedHttpError(webView, request, errorResponse);
        else delegate.onReceivedHttpError(webView, request, errorResponse);

        if(pageListener != null)
        {
            pageListener.onPositive();
        }
    }

    @Override
    public void onReceivedLoginRequest(WebView webView, String realm, String account, String args)
    {
        if (delegate == null) super.onReceivedLoginRequest(webView, realm, account, args);
        else delegate.onReceivedLoginRequest(webView, realm, account, args);
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError)
    {
        if (delegate == null) super.onReceivedSslError(webView, sslErrorHandler, sslError);
        else delegate.onReceivedSslError(webView, sslErrorHandler, sslError);
    }

    @Override
    public void onScaleChanged(WebView webView, float oldScale, float newScale)
    {
        if (delegate == null) super.onScaleChanged(webView, oldScale, newScale);
        else delegate.onScaleChanged(webView, oldScale, newScale);

        // Called after the delegate with both scales, for example 1.0 and 1.5 when the user zooms
        // in.
        if(scaleListener != null)
        {
            scaleListener.onPointerMoved(oldScale, newScale);
        }
    }

    @Override
    public void onTooManyRedirects(WebView webView, Message cancelMsg, Message continueMsg)
    {
        if (delegate == null) super.onTooManyRedirects(webView, cancelMsg, continueMsg);
        else delegate.onTooManyRedirects(webView, cancelMsg, continueMsg);
    }

    @Override
    public void onUnhandledKeyEvent(WebView webView, KeyEvent keyEvent)
    {
        if (delegate == null) super.onUnhandledKeyEvent(webView, keyEvent);
        else delegate.onUnhandledKeyEvent(webView, keyEvent);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url)
    {
        if (delegate == null) return super.shouldInterceptRequest(webView, url);
        else return delegate.shouldInterceptRequest(webView, url);
    }


    @Override
    public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent)
    {
        if (delegate == null) return super.shouldOverrideKeyEvent(webView, keyEvent);
        else return delegate.shouldOverrideKeyEvent(webView, keyEvent);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url)
    {
        // Returning true stops the WebView from loading the URL because another app was started
        // for it; otherwise the delegate or the base class decides.
        if(handleIntentUrl(webView, url))
        {
            return true;
        }

        if (delegate == null) return super.shouldOverrideUrlLoading(webView, url);
        else return delegate.shouldOverrideUrlLoading(webView, url);
    }

    private void newSessionId()
    {
        sessionId = UUID.randomUUID().toString();
    }

    public void setScaleListener(PointerListener listener)
    {
        scaleListener = listener;
    }

    public void setPageListener(DialogActionListener listener)  {
        pageListener = listener;
    }


    public void injectScript(final WebView webView)
    {
        injectScript(webView, null);
    }

    public void injectScript(final WebView webView, final WebViewScrollSync handler)
    {
        // evaluateJavascript hands back the result JSON-encoded, so a boolean arrives as the text
        // true or false, which is what the callback compares.
        webView.evaluateJavascript("(function(){return '__jalvibex_instance' in window;})()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String controllerExists) {
                if("false".equalsIgnoreCase(controllerExists)) {
                    // scriptFor returns null when the raw resource could not be read; nothing is
                    // injected and no handler is notified in that case.
                    String script = scriptFor(JalvibexWebViewClient.this);

                    if(script == null)
                    {
                        return;
                    }

                    webView.evaluateJavascript(script, null);

                    // The handler is notified only after a fresh install, not on the sync path
                    // below.
                    notifyHandler(handler);
                } else {
                    // The page already holds the instance, so it is asked to sync instead of being
                    // installed a second time.
                    webView.evaluateJavascript("(function() { window.__jalvibex_instance.sync(); })()", null);
                }
            }
        });
    }

    public void notifyHandler(WebViewScrollSync handler)
    {
        // An explicit handler takes precedence. Otherwise the weakly held one from setHandler is
        // used, which is null if it was never set or has been collected.
        if(handler == null && handlerRef != null) {
            handler = handlerRef.get();
        }

        if(handler != null) {
            handler.initMessageChannel();
        }
    }

    // Opens the URL in an external app when the wrapped client is a plain WebViewClient
    private boolean handleIntentUrl(WebView webView, String url)
    {
        // A null delegate, a delegate of any WebViewClient subclass and a null URL all return
        // false at once, so the normal path handles them.
        if (delegate == null || delegate.getClass() != WebViewClient.class || url == null)
        {
            return false;
        }

        final Intent intent;

        try {
            // With URI_INTENT_SCHEME an intent: URI is parsed into its encoded fields, and any
            // other URL, such as https, becomes a VIEW intent whose data is that URL.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            Log.w(TAG, "Bad URI " + url + ": " + e.getMessage());
            return false;
        }

        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Clearing the component and selector means a parsed intent: URI cannot name a specific
        // activity. The system must resolve it, and the browsable category limits the choice to
        // activities that accept links.
        intent.setComponent(null);
        intent.setSelector(null);

        // Tags the intent with this app's package name as the Browser application id.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID,
                webView.getContext().getPackageName());

        try
        {
            webView.getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            // Falling through to false lets the WebView load the URL itself when no app accepts
            // it, and the same holds for any other launch failure.
            Log.w(TAG, "No application can handle " + url);
        }
        catch (Exception e)
        {
            DebugLogger.error(TAG, "Failed to start activity.", e);
        }

        return false;

    }

    public static String scriptFor(JalvibexWebViewClient client)
    {
        return client.getScript();
    }

    private String getScript()
    {
        // Built lazily. A failed read leaves script null, the partly filled builder is dropped,
        // and the next injection tries again.
        if(script == null)
        {
            try
            {
                StringBuilder sb = new StringBuilder();

                // The options go first so that they precede the resource text in the final string.
                appendOptions(sb);

                appendRawResource(R.raw.jalvibex_inject_script, sb);

                script = sb.toString();
            }
            catch (IOException ex)
            {
                DebugLogger.error(TAG, "Failed to load " + "jalvibex_inject_hidden_view", ex);
            }
        }

        return script;
    }

    private void appendRawResource(int resourceId, StringBuilder sb) throws IOException
    {
        // Reads the whole raw resource through the application's Resources and decodes it with the
        // platform default charset.
        sb.append(IOUtils.toString(AppContextHolder.getApplication().getResources().openRawResource(resourceId)
                , Charset.defaultCharset()));
    }

    private void appendOptions(StringBuilder sb)
    {
        // The options object is placed before the script body so the script can read it when it
        // runs. Example with capture on and a max data size of 1024:
        // "window.__jalvibex_options={captureNetwork: true, maxNetworkBodySize: 1024};". With
        // capture off it is "window.__jalvibex_options={};".
        sb.append("window.__jalvibex_options={");
        if(AgentCore.getInstance().getSettings().isNetworkCaptureEnabled())
        {
            // String.valueOf renders the size as a bare number, so it appears unquoted in the
            // JavaScript object.
            sb.append("captureNetwork: true, maxNetworkBodySize: " + String.valueOf(AgentCore.getInstance().getMaxDataSize()));
        }
        sb.append("};");
    }

    @TargetApi(23)
    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error)
    {
        // An error with no open session, for example one arriving after onPageFinished cleared the
        // id, still gets a fresh id so the event carries one.
        if(sessionId == null)
        {
            newSessionId();
        }

        EventDispatcher.getInstance().postWebViewResourceError(request, error, sessionId);
        // Clearing here means the onPageFinished that follows the same failed load finds no id and
        // posts no Complete event.
        sessionId = null;

        if (delegate == null) super.onReceivedError(webView, request, error);
        else delegate.onReceivedError(webView, request, error);

        if(pageListener != null)
        {
            pageListener.onPositive();
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
    {
        if (delegate == null) return super.shouldInterceptRequest(view, request);
        else return delegate.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
        // Same check as the String overload, run on the request's URL converted to text.
        if(handleIntentUrl(view, request.getUrl().toString()))
        {
            return true;
        }

        if (delegate == null) return super.shouldOverrideUrlLoading(view, request);
        else return delegate.shouldOverrideUrlLoading(view, request);
    }
}
