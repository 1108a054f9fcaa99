// Stand-in for Play's ReviewException: an ApiException carrying the review Status.
package m5;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

public final class ReviewException extends ApiException {
    public ReviewException(Status status) { super(status); }
}
