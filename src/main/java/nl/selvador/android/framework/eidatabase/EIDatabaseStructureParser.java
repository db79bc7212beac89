package nl.selvador.android.framework.eidatabase;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This parser EIDatabaseStructureParser parses an xml database structure file, so called structure.xml;
 */
public class EIDatabaseStructureParser {

    final static String STATEMENT = "statement";

    final static String VERSION = "version";

    final String xmlFile;

    final Context context;

    /**
     * Constructor
     *
     * @param aContext
     * @param aXmlFile
     */
    protected EIDatabaseStructureParser(Context aContext, String aXmlFile) {
        this.context = aContext;
        this.xmlFile = aXmlFile;
    }

    /**
     * Opens xmlFile from the app assets; a missing or unreadable asset is rethrown unchecked,
     * wrapping the IOException.
     */
    protected InputStream getInputStream() throws RuntimeException {
        try {
            return context.getAssets().open(xmlFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parse the xmlFile attribute. xmlFile must be present in the assets directory.
     * <p/>
     * There will be one EIDatabaseStructureItem per version.
     *
     * @return a list of nl.selvador.android.framework.eidatabase.EIDatabaseStructureItem, one per version
     * @throws RuntimeException
     */
    public List<EIDatabaseStructureItem> parse() throws RuntimeException {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Items are added in document order of the version elements, found at any depth under the
        // root, and are not sorted by id.
        List<EIDatabaseStructureItem> list = new ArrayList<EIDatabaseStructureItem>();


        EIDatabaseStructureItem item;
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputStream in = getInputStream();
            Document dom;
            try {
                // The stream is closed even if parsing fails, and the parse error still reaches
                // the outer catch.
                dom = builder.parse(in);
            } finally {
                in.close();
            }
            Element root = dom.getDocumentElement();

            // Get all nodes marked version
            NodeList itemNodes = root.getElementsByTagName(VERSION);

            // Loop over all itemNodes and create classes
            for (int i = 0; i < itemNodes.getLength(); i++) {
                item = new EIDatabaseStructureItem();

                // Get all child nodes for this item
                Node itemNode = itemNodes.item(i);
                NodeList childNodes = itemNode.getChildNodes();

                // Get the id for this item and extract it
                NamedNodeMap attrs = itemNode.getAttributes();
                // Every version element needs a numeric id attribute; a missing one throws
                // NullPointerException, a non-number NumberFormatException.
                int id = Integer.parseInt(attrs.getNamedItem("id").getNodeValue());
                item.setVersion(id);

                ArrayList<String> statements = new ArrayList<String>();
                for (int j = 0; j < childNodes.getLength(); j++) {
                    Node childNode = childNodes.item(j);

                    // make sure its a statement
                    String nodeName = childNode.getNodeName();
                    // The match ignores case; whitespace text nodes and other child elements are
                    // skipped.
                    if (nodeName.equalsIgnoreCase(STATEMENT)) {

                        // Only the first child node's text is used; an empty statement element has
                        // no child and fails.
                        String statement = childNode.getFirstChild().getNodeValue();
                        statements.add(statement.trim());
                    }
                }
                item.setStatements(statements);
                list.add(item);


                System.out.println("ITEM: " + item.toString());
            }
        } catch (Exception e) {
            // Any asset or parsing error is rethrown unchecked
            throw new RuntimeException(e);
        }
        // Empty when the file holds no version elements.
        return list;
    }
}
