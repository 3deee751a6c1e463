package tangram.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Jeden element XML zo zariadenia: meno, hodnoty (atributy elementu v poradi dokumentu) a
 * podriadene elementy.
 */
public final class XmlNode {
    private final String name;
    private final Map<String, String> values = new LinkedHashMap<>();
    private final List<XmlNode> children = new ArrayList<>();

    public XmlNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The values in document order, set ones after them.
     */
    public Map<String, String> getValues() {
        return values;
    }

    public String getValue(String valueName) {
        return values.get(valueName);
    }

    public void setValue(String valueName, String value) {
        values.put(valueName, value);
    }

    public void removeValue(String valueName) {
        values.remove(valueName);
    }

    /**
     * Nothing happens when the old name is absent.
     */
    public void renameValue(String oldName, String newName) {
        if (values.containsKey(oldName)) {
            values.put(newName, values.remove(oldName));
        }
    }

    public boolean noneChildren() {
        return children.isEmpty();
    }

    public List<XmlNode> getChildren() {
        return children;
    }
}
