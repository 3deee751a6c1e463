/*
 * Turns XML from the device into a tree of XmlNode objects, reads and checks that tree, and writes
 * its nodes into tables as rows. xmlToNode builds the tree recursively. The getChild and check
 * methods pick elements and fail with a message naming the element. getDecimal and getDateOnly
 * parse single values, insertStd maps each value of a node onto the column of the same name, and
 * insertStdRows repeats that for every child under a shared xh. Nothing here commits, so the
 * caller owns the transaction on the given SqlConnection.
 */
package tangram.services;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Praca s XML zo zariadenia a jeho zapis do tabuliek.
 */
public final class XmlNodeUtils {
    private XmlNodeUtils() {
        // Instances of this class are not allowed
    }

    /**
     * Parses the XML with the JDK's parser and gives its root element.
     */
    public static XmlNode xmlToNode(InputSource source) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With this feature the parser rejects any document that carries a DOCTYPE declaration, so
        // no DTD or entity definitions are read.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return toNode(factory.newDocumentBuilder().parse(source).getDocumentElement());
    }

    private static XmlNode toNode(Element element) {
        XmlNode node = new XmlNode(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        // Each attribute becomes one value. Text, comments and processing instructions are not
        // kept, and only Element children are recursed into, so the tree's depth follows the
        // element nesting.
        for (int i = 0; i < attributes.getLength(); i++) {
            node.setValue(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                node.getChildren().add(toNode((Element) child));
            }
        }
        return node;
    }

    /**
     * The node's only child, which must have that name.
     */
    public static XmlNode getChildAloneOrException(XmlNode node, String name) throws Exception {
        List<XmlNode> children = node.getChildren();
        // Fails when there are no children, more than one, or a single child of another name.
        if (children.size() != 1 || !name.equals(children.get(0).getName())) {
            throw new Exception("Element '"+node.getName()+"' musí obsahovať práve jeden element '"+name+"'");
        }
        return children.get(0);
    }

    /**
     * The one child of that name; other children may stand beside it.
     */
    public static XmlNode getChildOneOrException(XmlNode node, String name) throws Exception {
        XmlNode found = null;
        for (XmlNode child : node.getChildren()) {
            if (name.equals(child.getName())) {
                // A second match fails at once rather than the first one being taken.
                if (found != null) {
                    throw new Exception("Element '"+node.getName()+"' obsahuje viac elementov '"+name+"'");
                }
                found = child;
            }
        }
        if (found == null) {
            throw new Exception("Element '"+node.getName()+"' neobsahuje element '"+name+"'");
        }
        return found;
    }

    public static void checkRequiredValues(XmlNode node, String... names) throws Exception {
        for (String name : names) {
            // Null and an empty string fail, but a value of blanks passes, since isEmpty does not
            // trim.
            if (Utils.isEmpty(node.getValue(name))) {
                throw new Exception("Element '"+node.getName()+"' nemá zadanú hodnotu '"+name+"'");
            }
        }
    }

    public static BigDecimal getDecimal(XmlNode node, String name) throws Exception {
        String value = node.getValue(name);
        if (Utils.isEmpty(value)) {
            return null;
        }
        try {
            // The value is trimmed first, so ' 12.5 ' reads as 12.5, while a comma decimal such as
            // '1,5' fails with the message below.
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            throw new Exception("Hodnota '"+name+"' elementu '"+node.getName()+"' nie je číslo: '"+value+"'");
        }
    }

    /**
     * A date written yyyy-MM-dd.
     */
    public static java.util.Date getDateOnly(XmlNode node, String name) throws Exception {
        String value = node.getValue(name);
        if (Utils.isEmpty(value)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Non-lenient, so a month 13 or a day 32 is rejected instead of rolling over into the next
        // month or year.
        format.setLenient(false);
        try {
            return format.parse(value.trim());
        } catch (ParseException e) {
            throw new Exception("Hodnota '"+name+"' elementu '"+node.getName()+"' nie je dátum RRRR-MM-DD: '"+value+"'");
        }
    }

    /**
     * Inserts one row: xx, xc=1, xio=the client, xid=SYSDATE, and each value of the node into the
     * column of its name, bound by that column's type as the database reports it.
     */
    public static void insertStd(SqlConnection con, String table, String xx, XmlNode node) throws Exception {
        List<String> columns = new ArrayList<>(node.getValues().keySet());
        int[] types = new int[columns.size()];
        // With no values the select list would be empty, so the type lookup is skipped and only
        // the fixed columns are inserted.
        if (!columns.isEmpty()) {
            // WHERE 1=0 returns no rows but still reports column metadata, and the select list
            // follows the order of columns, so types[i] belongs to columns.get(i).
            PreparedStatement st = con.prepareStatement("SELECT "+String.join(",", columns)+" FROM "+table+" WHERE 1=0");
            ResultSetMetaData meta = st.executeQuery().getMetaData();
            for (int i = 0; i < types.length; i++) {
                types[i] = meta.getColumnType(i + 1);
            }
            con.closeSafe(st);
        }

        StringBuilder names = new StringBuilder("xx,xc,xio,xid");
        // Parameter 1 is xx and parameter 2 the client, so the value columns start at 3. Values a
        // and b give INSERT INTO t(xx,xc,xio,xid,a,b) VALUES(?,1,?,SYSDATE,?,?), with a bound at 3
        // and b at 4.
        StringBuilder params = new StringBuilder("?,1,?,SYSDATE");
        for (String column : columns) {
            names.append(',').append(column);
            params.append(",?");
        }
        PreparedStatement st = con.prepareStatement("INSERT INTO "+table+"("+names+") VALUES("+params+")");
        st.setString(1, xx);
        st.setString(2, con.getClient());
        for (int i = 0; i < types.length; i++) {
            String column = columns.get(i);
            int p = i + 3;
            if (Utils.isEmpty(node.getValue(column))) {
                // An empty value is stored as NULL, typed by the column, whatever that type is.
                st.setNull(p, types[i]);
            } else if (types[i] == Types.DATE || types[i] == Types.TIMESTAMP) {
                // Date and timestamp columns both read the text as yyyy-MM-dd, so no time of day
                // is stored.
                st.setDate(p, con.getSqlDate(getDateOnly(node, column)));
            } else if (types[i] == Types.NUMERIC || types[i] == Types.DECIMAL || types[i] == Types.INTEGER
                    || types[i] == Types.BIGINT || types[i] == Types.DOUBLE || types[i] == Types.FLOAT) {
                st.setBigDecimal(p, getDecimal(node, column));
            } else {
                st.setString(p, node.getValue(column));
            }
        }
        st.executeUpdate();
        con.closeSafe(st);
    }

    /**
     * Inserts each child of rows through insertStd under a new xx, with xh and xn = 1, 2, ... in
     * document order.
     */
    public static void insertStdRows(SqlConnection con, String table, String xh, XmlNode rows) throws Exception {
        int xn = 0;
        for (XmlNode row : rows.getChildren()) {
            // The row node itself is changed. xh and xn join its values and so become columns of
            // the insert, and a row that already had them has them overwritten.
            row.setValue("xh", xh);
            row.setValue("xn", Integer.toString(++xn));
            insertStd(con, table, con.getNewXx(), row);
        }
    }
}
