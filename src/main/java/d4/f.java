// The app's own accessor of MainActivity's product lists and maker of the billing log event.
package d4;

import com.syrivex.word.search.generator.MainActivity;

import java.util.ArrayList;

import helpers.AppHelpers;

public final class f {
    public static ArrayList i() {
        return MainActivity.productList;
    }

    public static ArrayList j() {
        return MainActivity.subscriptionList;
    }

    public static Object K(int code, int operation, e2.c result) {
        return AppHelpers.failureEvent(code, operation, result);
    }
}
