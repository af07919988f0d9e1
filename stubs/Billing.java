/**
 * A plain stand-in for the phone's app-store billing, which cannot be had here. It answers every
 * purchase as unpaid; only a test's own call may set `paid`.
 */
public final class Billing {
    static boolean paid;

    private Billing() {
    }

    /** Asks the store to charge for `item`; true when it was paid. */
    public static boolean purchase(String item) {
        return paid;
    }
}
