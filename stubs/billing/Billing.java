// Stand-in for the operator's billing service: no store stands behind it, so every purchase is unpaid.
package billing;

public final class Billing {
    public static boolean purchase(int itemId) {
        return false;
    }
}
