// Stand-in for the app's ActivityResultCallback of the update flow: nothing to do with the result.
package integration;

public final class ResultCallback {
    public void onActivityResult(Object result) { }
}
