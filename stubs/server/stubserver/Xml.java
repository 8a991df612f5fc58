// Local stand-in for the remote servers: writes XML answers (text only in leaves, no whitespace in them).
package stubserver;

import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Xml {

    private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

    Xml open(String name) {
        sb.append('<').append(name).append('>');
        return this;
    }

    Xml close(String name) {
        sb.append("</").append(name).append('>');
        if (Character.isUpperCase(name.charAt(0)) && !name.equals("Data")) {
            sb.append('\n');
        }
        return this;
    }

    /** A leaf element; null values are left out. */
    Xml el(String name, Object value) {
        if (value != null) {
            sb.append('<').append(name).append('>').append(escape(value.toString())).append("</").append(name).append('>');
        }
        return this;
    }

    /** A leaf element only when the value is not empty. */
    Xml opt(String name, String value) {
        return value == null || value.isEmpty() ? this : el(name, value);
    }

    Xml raw(String text) {
        sb.append(text);
        return this;
    }

    /** Copies a data element with its children, leaving out the names in skip and all attributes. */
    Xml copy(Element e, Set<String> skip) {
        boolean leaf = true;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                leaf = false;
            }
        }
        if (leaf) {
            return el(e.getNodeName(), Data.dates(e.getTextContent().trim().replaceAll("\\s+", " ")));
        }
        open(e.getNodeName());
        for (Element c : Data.children(e, null)) {
            if (!skip.contains(c.getNodeName())) {
                copy(c, skip);
            }
        }
        return close(e.getNodeName());
    }

    static String escape(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '&') {
                out.append("&amp;");
            } else if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c > 126) {
                out.append("&#").append((int) c).append(';');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
