// Stand-in for Play tasks' task implementation that can also fail with an exception.
package o4;

public class ResultTask extends i_2 {
    public void setException(Exception e) { finish(null, e); }

    public ResultTask addListener(b_2 listener) { a(listener); return this; }
}
