package sg.elvinix.inventoryposnative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.imin.print.y.EdifactEncoder;
import com.imin.print.y.EncoderContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules that need no Android: payments, prices, catalog, images, receipts, printing. */
public class RulesTest {
    @Test public void paymentRecoveryDecidesOnEvidence() {
        assertEquals(PaymentRecoveryDecision.PAID, PaymentRecoveryDecision.action(" Approved ", false, true, true));
        assertEquals(PaymentRecoveryDecision.PAID, PaymentRecoveryDecision.action("declined", true, false, false));
        for (String status : new String[] {"cancelled", "CANCELED", "declined", "expired", "timed_out", "reversed"}) {
            assertEquals(status, PaymentRecoveryDecision.RETURN_TO_CHARGE, PaymentRecoveryDecision.action(status, false, false, false));
        }
        assertEquals(PaymentRecoveryDecision.RETURN_TO_CHARGE, PaymentRecoveryDecision.action(null, false, true, false));
        assertEquals(PaymentRecoveryDecision.RETURN_TO_CHARGE, PaymentRecoveryDecision.action("pending", false, false, true));
        assertEquals(PaymentRecoveryDecision.WAIT, PaymentRecoveryDecision.action(null, false, false, false));
        assertEquals(PaymentRecoveryDecision.WAIT, PaymentRecoveryDecision.action("refunded?", false, false, false));
    }

    @Test public void cancellationGateIsSingleFlight() {
        PaymentCancellationGate gate = new PaymentCancellationGate();
        assertTrue(gate.canRequest(true, true, false, false));
        assertFalse(gate.canRequest(false, true, false, false));
        assertFalse(gate.canRequest(true, false, false, false));
        assertFalse(gate.canRequest(true, true, false, true));
        assertFalse(gate.canRequest(true, true, true, false));
        gate.beginPoll();
        assertTrue(gate.canRequest(true, true, true, false));
        gate.queue();
        assertFalse(gate.canRequest(true, true, true, false));
        // Queued while busy, consumed once idle.
        assertFalse(gate.consumeIfIdle(true, true));
        assertTrue(gate.requested());
        assertTrue(gate.consumeIfIdle(false, true));
        assertFalse(gate.consumeIfIdle(false, true));
        // Dropped when no longer eligible.
        gate.queue();
        assertFalse(gate.consumeIfIdle(false, false));
        assertFalse(gate.requested());
        gate.reset();
        assertFalse(gate.canRequest(true, true, true, false));
    }

    @Test public void salesSyncOnlyForTheActiveEventAndCashier() {
        assertTrue(SaleSyncPolicy.canSync("k1", "", "E1", "E1", 7, 7));
        assertFalse(SaleSyncPolicy.canSync("", "", "E1", "E1", 7, 7));
        assertFalse(SaleSyncPolicy.canSync("k1", null, "E1", "E1", 7, 7));
        assertFalse(SaleSyncPolicy.canSync("k1", "A9", "E1", "E1", 7, 7));
        assertFalse(SaleSyncPolicy.canSync("k1", "", "E1", "E2", 7, 7));
        assertFalse(SaleSyncPolicy.canSync("k1", "", "", "", 7, 7));
        assertFalse(SaleSyncPolicy.canSync("k1", "", "E1", "E1", 8, 7));
        assertFalse(SaleSyncPolicy.canSync("k1", "", "E1", "E1", 0, 0));
        assertTrue(SaleSyncPolicy.acknowledged("k1", "k1"));
        assertFalse(SaleSyncPolicy.acknowledged("", ""));
        assertFalse(SaleSyncPolicy.acknowledged("k2", "k1"));
    }

    @Test public void openPriceTakesUpToTwoDecimalsAboveZero() {
        assertEquals(12.5, OpenPrice.parse(" 12.5 "), 0);
        assertEquals(999999.99, OpenPrice.parse("999999.99"), 0);
        for (String bad : new String[] {null, "", "1.234", "-3", "1,5", "1234567", ".5", "5."}) {
            assertThrows(String.valueOf(bad), IllegalArgumentException.class, () -> OpenPrice.parse(bad));
        }
        IllegalArgumentException zero = assertThrows(IllegalArgumentException.class, () -> OpenPrice.parse("0.00"));
        assertEquals("Price must be greater than zero.", zero.getMessage());
    }

    @Test public void catalogEntriesMatchQueryAndFilter() {
        CatalogEntry tea = new CatalogEntry(" Green Tea ", "TEA-1", "888", "null", null, 3.5, 4);
        CatalogEntry gift = new CatalogEntry("Gift", "G-1", "", "4901234", "0123", 0, 0);
        assertEquals("", tea.janEan);
        assertEquals("", tea.upc);
        assertTrue(tea.matches(" green ", 0));
        assertTrue(gift.matches("4901", 0));
        assertTrue(gift.matches("0123", 0));
        assertFalse(tea.matches("null", 0));
        assertTrue(tea.matches("", 1));
        assertFalse(gift.matches("", 1));
        assertTrue(gift.matches("", 2));
        assertFalse(tea.matches("", 2));
        assertTrue(gift.matches("", 3));
        assertFalse(tea.matches("", 3));
        assertTrue(tea.matches("", 7));
    }

    @Test public void productImageUrlsRewriteDriveAndRejectUnsafeSources() {
        String id = "1AbCdEfGhIjK_-9";
        assertEquals("https://drive.google.com/thumbnail?id=" + id + "&sz=w800",
            ProductImageUrl.normalize("https://drive.google.com/file/d/" + id + "/view?usp=sharing"));
        assertEquals("https://drive.google.com/thumbnail?id=" + id + "&sz=w800",
            ProductImageUrl.normalize("https://drive.google.com:443/open?x=1&id=" + id));
        assertEquals("https://cdn.example/a.png", ProductImageUrl.normalize(" https://cdn.example/a.png "));
        assertEquals("/images/a.png", ProductImageUrl.normalize("/images/a.png"));
        assertEquals("data:image/png;base64,iVBOR=", ProductImageUrl.normalize("data:image/png;base64,iVBOR="));
        for (String bad : new String[] {null, " ", "//cdn.example/a.png", "https:\\\\cdn", "ftp://cdn.example/a.png",
                "https://user@cdn.example/a.png", "javascript:alert(1)", "data:text/html;base64,AAAA",
                "http://drive.google.com/file/d/" + id, "https://drive.google.com:8443/file/d/" + id,
                "https://drive.google.com/file/d/short", "https://drive.google.com/drive/folders"}) {
            assertEquals(String.valueOf(bad), "", ProductImageUrl.normalize(bad));
        }
    }

    @Test public void receiptTextWrapsPadsAndDates() {
        String seventy = "x".repeat(70);
        assertEquals("x".repeat(32) + "\n" + "x".repeat(32) + "\n" + "x".repeat(6), ReceiptTextLayout.normalize(seventy, 32));
        assertEquals("a b\nc\nd", ReceiptTextLayout.normalize("a\tb\r\nc\rd\u0007", 32));
        assertEquals("", ReceiptTextLayout.normalize(null, 32));
        assertEquals("Tea     3.50", ReceiptTextLayout.row("Tea", " 3.50 ", 12));
        assertEquals("Jasmine tea\n        3.50", ReceiptTextLayout.row("Jasmine  tea", "3.50", 12));
        assertEquals("Tea", ReceiptTextLayout.row("Tea", null, 12));
        assertEquals("17 Dec 2026 10:15 SGT", ReceiptTextLayout.localDate("2026-12-17T02:15:00Z"));
        assertEquals("17 Dec 2026 10:15 SGT", ReceiptTextLayout.localDate(" 2026-12-17 02:15:00 "));
        assertEquals("18 Dec 2026 00:30 SGT", ReceiptTextLayout.localDate("2026-12-17T11:30:00-05:00"));
        assertEquals("yesterday", ReceiptTextLayout.localDate("yesterday"));
        assertEquals("", ReceiptTextLayout.localDate(null));
    }

    @Test public void rasterIsSentInBandsOfSixteenRows() {
        byte[] pixels = new byte[48 * 20];
        pixels[48 * 16] = 0x7F;
        byte[] out = ReceiptRaster.encode(pixels, 48, 20);
        assertEquals(8 + 48 * 16 + 8 + 48 * 4, out.length);
        assertArrayEquals(new byte[] {0x1D, 0x76, 0x30, 0, 48, 0, 16, 0}, java.util.Arrays.copyOfRange(out, 0, 8));
        int second = 8 + 48 * 16;
        assertArrayEquals(new byte[] {0x1D, 0x76, 0x30, 0, 48, 0, 4, 0}, java.util.Arrays.copyOfRange(out, second, second + 8));
        assertEquals(0x7F, out[second + 8]);
        assertEquals(1, ReceiptRaster.encode(new byte[300], 300, 1)[5]);
        assertThrows(IllegalArgumentException.class, () -> ReceiptRaster.encode(new byte[10], 0, 10));
        assertThrows(IllegalArgumentException.class, () -> ReceiptRaster.encode(new byte[65536], 65536, 1));
        assertThrows(IllegalArgumentException.class, () -> ReceiptRaster.encode(new byte[47], 48, 1));
    }

    /** A connection that fails at a chosen step, counting how often it is opened. */
    private static final class Link implements PrinterTransport.Connection {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        final boolean failConnect, failWrite;

        Link(boolean failConnect, boolean failWrite) { this.failConnect = failConnect; this.failWrite = failWrite; }

        @Override public void connect() throws IOException { if (failConnect) throw new IOException("refused"); }
        @Override public OutputStream output() {
            return new OutputStream() {
                @Override public void write(int b) throws IOException {
                    if (failWrite) throw new IOException("paper out");
                    written.write(b);
                }
            };
        }
        @Override public void close() {}
    }

    @Test public void printerTransportRetriesOnlyBeforeConnecting() throws Exception {
        List<Link> opened = new ArrayList<>();
        Link[] links = {new Link(true, false), new Link(false, false)};
        PrinterTransport.send(() -> { Link link = links[opened.size()]; opened.add(link); return link; }, new byte[] {1, 2, 3});
        assertEquals(2, opened.size());
        assertArrayEquals(new byte[] {1, 2, 3}, links[1].written.toByteArray());

        opened.clear();
        IOException failed = assertThrows(IOException.class, () -> PrinterTransport.send(
            () -> { Link link = new Link(false, true); opened.add(link); return link; }, new byte[] {1}));
        assertEquals("paper out", failed.getMessage());
        assertEquals(1, opened.size());

        opened.clear();
        assertThrows(IOException.class, () -> PrinterTransport.send(
            () -> { Link link = new Link(true, false); opened.add(link); return link; }, new byte[] {1}));
        assertEquals(2, opened.size());
    }

    @Test public void writePacedChunksFlushesAndDrains() throws Exception {
        List<Long> pauses = new ArrayList<>();
        List<Integer> chunks = new ArrayList<>();
        OutputStream out = new OutputStream() {
            @Override public void write(int b) {}
            @Override public void write(byte[] b, int off, int len) { chunks.add(len); }
        };
        PrinterTransport.writePaced(out, new byte[600], pauses::add);
        assertEquals(List.of(256, 256, 88), chunks);
        assertEquals(List.of(60L, 60L, 60L, 500L), pauses);
        IOException interrupted = assertThrows(IOException.class, () -> PrinterTransport.writePaced(out, new byte[1],
            ms -> { throw new InterruptedException(); }));
        assertTrue(interrupted.getCause() instanceof InterruptedException);
        assertTrue(Thread.interrupted());
    }

    private static EncoderContext edifact(String message) {
        EncoderContext context = new EncoderContext(message);
        new EdifactEncoder().encode(context);
        return context;
    }

    @Test public void edifactPacksGroupsTailsAndSwitchesByLookAhead() {
        assertEquals("\u0004\u0020\u00c4", EdifactEncoder.packChars("\u0001\u0002\u0003\u0004"));
        assertEquals("\u0004\u0020", EdifactEncoder.packChars("\u0001\u0002"));
        StringBuilder values = new StringBuilder();
        EdifactEncoder.encodeChar('A', values);
        EdifactEncoder.encodeChar('?', values);
        assertEquals("\u0001?", values.toString());
        assertThrows(IllegalArgumentException.class, () -> EdifactEncoder.encodeChar('a', values));
        // Three whole groups; the symbol (8x32, ten codewords) ends before an unlatch is needed.
        EncoderContext whole = edifact("ABCDEFGHIJKL");
        assertEquals(12, whole.pos);
        assertEquals(9, whole.getCodewordCount());
        // Two characters left at the end go back to ASCII.
        EncoderContext tail = edifact("ABCDEF");
        assertEquals(4, tail.pos);
        assertEquals(3, tail.getCodewordCount());
        // Digits ahead are cheaper in ASCII: one group, then the unlatch.
        EncoderContext digits = edifact("ABCD123456789012");
        assertEquals(4, digits.pos);
        assertEquals(4, digits.getCodewordCount());
    }
}
