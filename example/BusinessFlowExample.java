/*
 * Shows the library in use: puts a small order -> delivery -> invoice chain into the stand-in
 * ORM's default in-memory database, then prints what BusinessFlowDataService answers for it.
 * Run: mvn -q compile exec:java -Dexec.mainClass=BusinessFlowExample
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.botp.BusinessFlowDataService;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;

/**
 * Loads a three-bill chain into the in-memory database, then prints a linked-bill map, an upward
 * row tree, a downward row tree and two push checks from one BusinessFlowDataService.
 */
public class BusinessFlowExample {

    /**
     * The statements run in this order. The create table lines give each entity a table with an id
     * column, because the existence check queries the entity number as a table by id. Main tables
     * are 100, 200 and 300, and entry tables are 101, 201 and 301.
     */
    private static final String[] CHAIN = {
        // each entity has a main table and an entry table
        "insert into botp_tabledefine values (100, 'bill_order', 'bill_order'), (101, 'bill_order', 'billentry'),"
            + " (200, 'bill_delivery', 'bill_delivery'), (201, 'bill_delivery', 'billentry'),"
            + " (300, 'bill_invoice', 'bill_invoice'), (301, 'bill_invoice', 'billentry')",
        // order 1 was pushed to delivery 5, and delivery 5 to invoice 9
        "insert into botp_billtracker values (100, 1, 200, 5), (200, 5, 300, 9)",
        // order entry 11 became delivery entry 51, which became invoice entry 91
        "insert into botp_entrytracker values (100, 1, 101, 11, 200, 5, 201, 51), (200, 5, 201, 51, 300, 9, 301, 91)",
        "create table bill_order (id bigint)", "insert into bill_order values (1)",
        "create table bill_delivery (id bigint)", "insert into bill_delivery values (5)",
        "create table bill_invoice (id bigint)", "insert into bill_invoice values (9)"};

    public static void main(String[] args) throws SQLException {
        // INIT runs botp.sql from the classpath as the connection opens, before the inserts.
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database after its last connection closes,
        // so the rows remain once this try block closes the connection.
        try (Connection connection = DriverManager.getConnection(
                "jdbc:h2:mem:botp;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:botp.sql'");
                Statement statement = connection.createStatement()) {
            // Each create table runs before the insert that fills it, so the array order matters.
            for (String sql : CHAIN) {
                statement.execute(sql);
            }
        }
        BusinessFlowDataService service = new BusinessFlowDataService();
        // The map goes from entity number to the bill ids on either side. In the test fixture,
        // delivery 5 yields order 1 and invoice 9.
        System.out.println("Bills linked to delivery 5: " + service.findLinkBills("bill_delivery", new Long[] {5L}));
        System.out.println("Upstream of invoice 9, entry 91:");
        // The bills are passed as null, so the invoice bill is found from entry 91. The last
        // argument is the option, and null leaves every flag off.
        for (BFRowLinkUpNode node : service.loadLinkUpNodes("bill_invoice", "billentry", new Long[] {9L}, new Long[] {91L}, null)) {
            printUp(node, 1);
        }
        System.out.println("Downstream of order 1:");
        for (BFRowLinkDownNode node : service.loadLinkDownNodes("bill_order", new Long[] {1L}, null)) {
            printDown(node, 1);
        }
        System.out.println("Order 1 pushed: " + service.isPush("bill_order", 1L));
        System.out.println("Invoice 9 pushed: " + service.isPush("bill_invoice", 9L));
    }

    private static void printUp(BFRowLinkUpNode node, int depth) {
        // Top-level nodes print without a prefix. Invoice entry 91 prints "  table 301, bill 9,
        // entry 91", and its source prints one level deeper as "    from table 201, bill 5, entry
        // 51".
        System.out.println("  ".repeat(depth) + (depth > 1 ? "from " : "") + describe(node.getRowId()));
        for (BFRowLinkUpNode source : node.getSNodes().values()) {
            printUp(source, depth + 1);
        }
    }

    private static void printDown(BFRowLinkDownNode node, int depth) {
        // This mirrors printUp, but walks target nodes and prefixes them with "to ". Order 1's
        // bill row starts at depth 1.
        System.out.println("  ".repeat(depth) + (depth > 1 ? "to " : "") + describe(node.getRowId()));
        for (BFRowLinkDownNode target : node.getTNodes().values()) {
            printDown(target, depth + 1);
        }
    }

    private static String describe(BFRowId rowId) {
        // The main table id, the first of the row id's four parts, is left out of the line.
        return "table " + rowId.getTableId() + ", bill " + rowId.getBillId() + ", entry " + rowId.getEntryId();
    }
}
