/*
 * Pure static checks that decide whether a journaled sale may be uploaded and whether a server
 * reply confirms a queued sale.
 */
package sg.elvinix.inventoryposnative;

final class SaleSyncPolicy {
    private SaleSyncPolicy() {}

    /**
     * Requires a non-empty sale key, an approval id that is empty but not null, a non-empty active
     * event equal to the journal's event, and a positive active cashier equal to the journal's
     * cashier.
     */
    static boolean canSync(String saleKey, String approvalId,
                           String journalEvent, String activeEvent,
                           int journalCashier, int activeCashier) {
        return saleKey != null && !saleKey.isEmpty()
            && approvalId != null && approvalId.isEmpty()
            && activeEvent != null && !activeEvent.isEmpty()
            && activeEvent.equals(journalEvent)
            && activeCashier > 0 && journalCashier == activeCashier;
    }

    /**
     * True only when a non-empty server key equals the queued key; a null queued key gives false.
     */
    static boolean acknowledged(String serverSaleKey, String queuedSaleKey) {
        return serverSaleKey != null && !serverSaleKey.isEmpty()
            && serverSaleKey.equals(queuedSaleKey);
    }
}
