/*
 * A tree node with a fixed name, type and label. Its id starts as null, and both id and children
 * can be replaced after construction.
 */
package app.model;

import java.util.List;

public class TreeNode {
    public final String name;
    public final String type;
    public final String label;
    public Long id;
    public List<TreeNode> children;

    public TreeNode(String name, String type, String label, List<TreeNode> children) {
        this.name = name;
        this.type = type;
        this.label = label;
        this.children = children;
    }
}
