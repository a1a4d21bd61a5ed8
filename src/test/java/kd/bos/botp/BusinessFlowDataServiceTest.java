/*
 * Checks BusinessFlowDataService against one fixture loaded once into a named H2 in-memory
 * database: order entries flow to deliveries, and deliveries 5 and 6 merge into invoice 9. Results
 * become strings through the BFRowId and BFRow text forms, so each assertion compares sets or maps
 * and ignores iteration order. walkUp and walkDown flatten node trees into nested strings, and ids
 * and option build the arguments. Further fixture rows cover a deleted delivery 7 and a cycle
 * between loop_a and loop_b.
 */
package kd.bos.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;

/**
 * Runs the service on the rows of botp-fixture.sql: orders 1 and 2 push deliveries 5 and 6, which
 * merge into invoice 9; row ids read (mainTableId,billId,tableId,entryId).
 */
class BusinessFlowDataServiceTest {

    private static final String ORDER = "bill_order";
    private static final String DELIVERY = "bill_delivery";
    private static final String INVOICE = "bill_invoice";
    private static final String ENTRY = "billentry";
    /**
     * "<" reads "comes from": invoice entry 91 comes from delivery entry 51, which comes from
     * order entry 11.
     */
    private static final String ORDER_11_TO_INVOICE_91 = "(300,9,301,91)<[(200,5,201,51)<[(100,1,101,11)]]";
    /**
     * This is the same chain as the line above, read downward, with ">" meaning "pushed to".
     */
    private static final String ORDER_11_DOWN_TO_INVOICE_91 = "(100,1,101,11)>[(200,5,201,51)>[(300,9,301,91)]]";

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own service,
     * while the database stays shared.
     */
    private final BusinessFlowDataService service = new BusinessFlowDataService();

    /**
     * This runs once before all tests. The data outlives the closed connection because of
     * DB_CLOSE_DELAY=-1.
     */
    @BeforeAll
    static void loadFixture() throws SQLException {
        try (Connection connection = DriverManager.getConnection(
                "jdbc:h2:mem:botp;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:botp.sql'");
                Statement statement = connection.createStatement()) {
            // The fixture runs after INIT's botp.sql, so it inserts into tables that script has
            // already created.
            statement.execute("RUNSCRIPT FROM 'classpath:botp-fixture.sql'");
        }
    }

    /**
     * ids() with no arguments gives the empty array used by the empty-input checks.
     */
    private static Long[] ids(Long... ids) {
        return ids;
    }

    private static OperateOption option(String... namesAndValues) {
        OperateOption option = OperateOption.create();
        // Arguments are read as name, value pairs. An odd count makes namesAndValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            option.setVariableValue(namesAndValues[i], namesAndValues[i + 1]);
        }
        return option;
    }

    /** A node and, sorted, the nodes above it: "row<[source<[...], ...]". */
    private static String walkUp(BFRowLinkUpNode node) {
        // Child strings are sorted first, so the text does not depend on map order. Two sources
        // print as "(300,9,300,9)<[(200,5,200,5), (200,6,200,6)]".
        List<String> sources = node.getSNodes().values().stream()
            .map(BusinessFlowDataServiceTest::walkUp).sorted().collect(Collectors.toList());
        return node.getRowId() + (sources.isEmpty() ? "" : "<" + sources);
    }

    private static String walkDown(BFRowLinkDownNode node) {
        List<String> targets = node.getTNodes().values().stream()
            .map(BusinessFlowDataServiceTest::walkDown).sorted().collect(Collectors.toList());
        return node.getRowId() + (targets.isEmpty() ? "" : ">" + targets);
    }

    private static Set<String> up(Collection<BFRowLinkUpNode> nodes) {
        // Collecting to a set drops duplicate trees, so tests state each expected tree once.
        return nodes.stream().map(BusinessFlowDataServiceTest::walkUp).collect(Collectors.toSet());
    }

    private static Set<String> down(Collection<BFRowLinkDownNode> nodes) {
        return nodes.stream().map(BusinessFlowDataServiceTest::walkDown).collect(Collectors.toSet());
    }

    private static Set<String> rows(Collection<BFRow> rows) {
        // Each row prints as "source->target", with both ids in
        // (mainTableId,billId,tableId,entryId) form.
        return rows.stream().map(BFRow::toString).collect(Collectors.toSet());
    }

    @Test
    void upstreamLinkNodesReachTheOrderEntry() {
        assertEquals(Set.of(ORDER_11_TO_INVOICE_91), up(service.loadLinkUpNodes(INVOICE, ENTRY, ids(91L))));
        assertEquals(Set.of(ORDER_11_TO_INVOICE_91),
            up(service.loadLinkUpNodes(INVOICE, ENTRY, null, ids(91L), null)));
        // Starting from the bill rather than an entry gives one tree per invoice entry. Through
        // the merge, this reaches order 1 by entry 91 and order 2 by entry 92.
        assertEquals(Set.of(ORDER_11_TO_INVOICE_91, "(300,9,301,92)<[(200,6,201,61)<[(100,2,101,21)]]"),
            up(service.loadLinkUpNodes(INVOICE, ids(9L), null)));
        // The dirt-link form stops after one level, at delivery entry 51.
        assertEquals(Set.of("(300,9,301,91)<[(200,5,201,51)]"),
            up(service.loadDirtLinkUpNodes(INVOICE, ENTRY, ids(91L))));
    }

    @Test
    void downstreamLinkNodesReachTheInvoiceEntry() {
        assertEquals(Set.of(ORDER_11_DOWN_TO_INVOICE_91), down(service.loadLinkDownNodes(ORDER, ENTRY, ids(11L))));
        assertEquals(Set.of(ORDER_11_DOWN_TO_INVOICE_91),
            down(service.loadLinkDownNodes(ORDER, ENTRY, ids(1L), ids(11L), null)));
        // Reading from the whole of order 1 adds entry 12 and the head row (100,1,100,1), whose
        // table id equals its main table id, linked to delivery entry 53.
        assertEquals(Set.of(ORDER_11_DOWN_TO_INVOICE_91, "(100,1,101,12)>[(200,5,201,52)]",
            "(100,1,100,1)>[(200,5,201,53)]"), down(service.loadLinkDownNodes(ORDER, ids(1L), null)));
        assertEquals(Set.of("(100,1,101,11)>[(200,5,201,51)]"),
            down(service.loadDirtLinkDownNodes(ORDER, ENTRY, ids(11L))));
    }

    @Test
    void billLinkGraphs() {
        // Graph roots are keyed by bill id. Bill-level ids repeat table and bill, as in
        // (300,9,300,9).
        Map<Long, BFRowLinkUpNode> upNodes = service.loadBillLinkUpNodes(INVOICE, ids(9L), false);
        assertEquals(Set.of(9L), upNodes.keySet());
        assertEquals(Set.of("(300,9,300,9)<[(200,5,200,5)<[(100,1,100,1)], (200,6,200,6)<[(100,2,100,2)]]"),
            up(upNodes.values()));
        assertEquals(Set.of("(300,9,300,9)<[(200,5,200,5), (200,6,200,6)]"),
            up(service.loadBillLinkUpNodes(INVOICE, ids(9L), true).values()));
        assertEquals(Set.of("(100,1,100,1)>[(200,5,200,5)>[(300,9,300,9)]]"),
            down(service.loadBillLinkDownNodes(ORDER, ids(1L), false).values()));
        assertEquals(Set.of("(100,1,100,1)>[(200,5,200,5)]"),
            down(service.loadBillLinkDownNodes(ORDER, ids(1L), true).values()));
    }

    @Test
    void billLinkRows() {
        Set<String> invoiceLinks = Set.of("(200,5,200,5)->(300,9,300,9)", "(200,6,200,6)->(300,9,300,9)");
        // true gives only the links into invoice 9, while false adds the order level above the
        // deliveries.
        assertEquals(invoiceLinks, rows(service.loadBillLinkUp(INVOICE, ids(9L), true)));
        assertEquals(Set.of("(200,5,200,5)->(300,9,300,9)", "(200,6,200,6)->(300,9,300,9)",
            "(100,1,100,1)->(200,5,200,5)", "(100,2,100,2)->(200,6,200,6)"),
            rows(service.loadBillLinkUp(INVOICE, ids(9L), false)));
        assertEquals(Set.of("(100,1,100,1)->(200,5,200,5)"), rows(service.loadBillLinkDown(ORDER, ids(1L), true)));
        assertEquals(Set.of("(100,1,100,1)->(200,5,200,5)", "(200,5,200,5)->(300,9,300,9)"),
            rows(service.loadBillLinkDown(ORDER, ids(1L), false)));
    }

    @Test
    void upstreamRows() {
        Set<String> delivery5Rows = Set.of("(100,1,101,11)->(200,5,201,51)", "(100,1,101,12)->(200,5,201,52)",
            "(100,1,100,1)->(200,5,201,53)");
        // Asking for delivery entry 51 returns all three rows of delivery 5, not just entry 51's
        // row.
        assertEquals(delivery5Rows, rows(service.loadSourceRowIds(List.of(new BFRowId(200L, 5L, 201L, 51L)))));
        Set<String> deprecated = new HashSet<>(delivery5Rows);
        deprecated.add("(200,5,201,51)->(300,9,301,91)");
        assertEquals(deprecated, rows(service.loadSourceRowIds(INVOICE, ENTRY, ids(91L))));
        Set<String> invoiceRows = Set.of("(200,5,201,51)->(300,9,301,91)", "(200,6,201,61)->(300,9,301,92)");
        // The only-dirt-link flag stops at the links into the invoice itself.
        assertEquals(invoiceRows, rows(service.loadSourceRowIds(INVOICE, ids(9L), option("botp_track_only_dirt_link", "true"))));
        Set<String> allRows = new HashSet<>(deprecated);
        allRows.addAll(invoiceRows);
        allRows.add("(100,2,101,21)->(200,6,201,61)");
        // With no option, every level above invoice 9 comes back, including order 2's row into
        // delivery 6.
        assertEquals(allRows, rows(service.loadSourceRowIds(INVOICE, ids(9L), null)));
        assertEquals(Set.of("(200,5,201,51)->(300,9,301,91)", "(100,1,101,11)->(200,5,201,51)"),
            rows(service.loadSourceRowIds(INVOICE, ENTRY, null, ids(91L), null)));
        assertEquals(Set.of("(200,5,201,51)->(300,9,301,91)"),
            rows(service.loadSourceRowIds(INVOICE, ENTRY, null, ids(91L), option("botp_track_only_dirt_link", "true"))));
    }

    @Test
    void downstreamRows() {
        Set<String> entry11Rows = Set.of("(100,1,101,11)->(200,5,201,51)", "(200,5,201,51)->(300,9,301,91)");
        assertEquals(entry11Rows, rows(service.loadTargetRowIds(ORDER, ENTRY, ids(11L))));
        assertEquals(entry11Rows, rows(service.loadTargetRowIds(ORDER, ENTRY, ids(1L), ids(11L), null)));
        // every row into the bills below order 1, so the merged invoice brings delivery 6's row too
        assertEquals(Set.of("(100,1,101,11)->(200,5,201,51)", "(100,1,101,12)->(200,5,201,52)",
            "(100,1,100,1)->(200,5,201,53)", "(200,5,201,51)->(300,9,301,91)", "(200,6,201,61)->(300,9,301,92)"),
            rows(service.loadTargetRowIds(ORDER, ids(1L), null)));
    }

    @Test
    void linkedBills() {
        // Source bills cover every level above, so invoice 9 gives both deliveries and both
        // orders.
        assertEquals(Map.of(DELIVERY, Set.of(5L, 6L), ORDER, Set.of(1L, 2L)), service.findSourceBills(INVOICE, ids(9L)));
        assertEquals(Map.of(DELIVERY, Set.of(5L), INVOICE, Set.of(9L)), service.findTargetBills(ORDER, ids(1L)));
        assertEquals(Map.of(ORDER, Set.of(1L), INVOICE, Set.of(9L)), service.findLinkBills(DELIVERY, ids(5L)));
    }

    @Test
    void dirtyLinkImpact() {
        // The result is keyed by each given bill and holds bill-level rows. Order 2 shows two
        // deliveries here, including 7.
        Map<Long, List<BFRow>> targets = service.findDirtTargetBills(ORDER, ids(1L, 2L));
        assertEquals(Set.of(1L, 2L), targets.keySet());
        assertEquals(Set.of("(100,1,100,1)->(200,5,200,5)"), rows(targets.get(1L)));
        assertEquals(Set.of("(100,2,100,2)->(200,6,200,6)", "(100,2,100,2)->(200,7,200,7)"), rows(targets.get(2L)));
        Map<Long, List<BFRow>> sources = service.findDirtSourceBills(INVOICE, ids(9L));
        assertEquals(Set.of(9L), sources.keySet());
        // Dirty source rows stay at entry level, one step above the invoice.
        assertEquals(Set.of("(200,5,201,51)->(300,9,301,91)", "(200,6,201,61)->(300,9,301,92)"), rows(sources.get(9L)));
    }

    @Test
    void pushedBillAndEntry() {
        assertTrue(service.isPush(ORDER, 1L));
        assertTrue(service.isPush(ORDER, ENTRY, 11L));
        // Passing the bill id as well as the entry id checks order 1's entry 12.
        assertTrue(service.isPush(ORDER, ENTRY, 1L, 12L));
    }

    @Test
    void blankEntityOrNoIdsGiveEmptyResults() {
        assertTrue(service.loadLinkUpNodes("", ENTRY, ids(91L)).isEmpty());
        assertTrue(service.loadLinkUpNodes(INVOICE, ids(), null).isEmpty());
        assertTrue(service.loadLinkDownNodes(" ", ENTRY, ids(1L), ids(11L), null).isEmpty());
        assertTrue(service.loadSourceRowIds(null, ids(9L), null).isEmpty());
        assertTrue(service.loadTargetRowIds(ORDER, ENTRY, ids(1L), null, null).isEmpty());
        assertTrue(service.loadBillLinkUp(INVOICE, null, false).isEmpty());
        assertTrue(service.findLinkBills("", ids(5L)).isEmpty());
        assertTrue(service.findDirtSourceBills(INVOICE, ids()).isEmpty());
    }

    @Test
    void onlyTheTextTrueSwitchesAFlagOnAndBillLinkTakesPrecedence() {
        // "TRUE" leaves the dirt-link flag off, so the result matches the null option.
        assertEquals(up(service.loadLinkUpNodes(INVOICE, ids(9L), null)),
            up(service.loadLinkUpNodes(INVOICE, ids(9L), option("botp_track_only_dirt_link", "TRUE"))));
        OperateOption billAndDirt = option("botp_track_only_bill_link", "true", "botp_track_only_dirt_link", "true");
        // With both flags set, the result is bill-level and one level deep.
        assertEquals(Set.of("(300,9,300,9)<[(200,5,200,5), (200,6,200,6)]"),
            up(service.loadLinkUpNodes(INVOICE, ids(9L), billAndDirt)));
        assertEquals(Set.of("(100,1,100,1)>[(200,5,200,5)]"), down(service.loadLinkDownNodes(ORDER, ids(1L), billAndDirt)));
    }

    @Test
    void searchWholeReturnsEveryEntryOfTheTable() {
        OperateOption whole = option("botp_track_search_whole", "true");
        // Search-whole keeps every row of the entry table in the bills reached, so order entry 12
        // appears though only 11 was asked for.
        assertEquals(Set.of(ORDER_11_DOWN_TO_INVOICE_91, "(100,1,101,12)>[(200,5,201,52)]"),
            down(service.loadLinkDownNodes(ORDER, ENTRY, ids(1L), ids(11L), whole)));
        whole.setVariableValue("botp_track_only_dirt_link", "true");
        // Adding dirt link yields all three entries of delivery 5, each one level up.
        assertEquals(Set.of("(200,5,201,51)<[(100,1,101,11)]", "(200,5,201,52)<[(100,1,101,12)]",
            "(200,5,201,53)<[(100,1,100,1)]"), up(service.loadLinkUpNodes(DELIVERY, ENTRY, ids(5L), ids(51L), whole)));
    }

    @Test
    void searchEntryLeavesOutRowsFromABillHead() {
        // Without search-entry, entry 53's row from the order head (100,1,100,1) is kept.
        assertEquals(Set.of("(200,5,201,51)<[(100,1,101,11)]", "(200,5,201,53)<[(100,1,100,1)]"),
            up(service.loadLinkUpNodes(DELIVERY, ENTRY, ids(5L), ids(51L, 53L), null)));
        // Search-entry drops rows whose source main table id equals their source table id, that is
        // rows from a bill head, so only entry 51 remains.
        assertEquals(Set.of("(200,5,201,51)<[(100,1,101,11)]"), up(service.loadLinkUpNodes(DELIVERY, ENTRY, ids(5L),
            ids(51L, 53L), option("botp_track_search_entry", "true"))));
    }

    @Test
    void deletedBillIsLeftOutOfTargets() {
        assertEquals(Map.of(DELIVERY, Set.of(6L), INVOICE, Set.of(9L)), service.findTargetBills(ORDER, ids(2L)));
    }

    @Test
    void linkCycleEndsWithEachBillOnce() {
        // loop_a 3 lies above loop_b 2 and below it, yet each bill appears once and the walk ends.
        assertEquals(Map.of("loop_a", Set.of(1L, 3L), "loop_b", Set.of(2L)), service.findSourceBills("loop_b", ids(2L)));
        assertEquals(Map.of("loop_a", Set.of(3L), "loop_b", Set.of(2L)), service.findTargetBills("loop_b", ids(2L)));
        // The rows include both directions of the 3 and 2 cycle, each row once.
        assertEquals(Set.of("(400,1,400,1)->(500,2,500,2)", "(500,2,500,2)->(400,3,400,3)", "(400,3,400,3)->(500,2,500,2)"),
            rows(service.loadBillLinkUp("loop_a", ids(3L), false)));
    }

    @Test
    void notPushedWithoutDownstreamLink() {
        // Invoice 9 has no link below it.
        assertFalse(service.isPush(INVOICE, 9L));
        // order 1 is pushed, but its entry 13 is not
        assertFalse(service.isPush(ORDER, ENTRY, 1L, 13L));
    }

    @Test
    void linkBillsKeepBothSidesOfAnEntity() {
        // loop_a 1 lies above loop_b 2 and loop_a 3 below it
        assertEquals(Map.of("loop_a", Set.of(1L, 3L), "loop_b", Set.of(2L)), service.findLinkBills("loop_b", ids(2L)));
    }
}
