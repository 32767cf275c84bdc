/*
 * A generic tree node holding a raw value and an untyped child list.
 */
package tree;

import java.util.List;

/**
 * A node of a tree: its value and its child nodes (null for a leaf).
 */
public class TreeNode {
    public final Object value;
    public final List children;

    public TreeNode(Object value, List children) {
        this.value = value;
        this.children = children;
    }

    public boolean isLeaf() {
        // A null list and an empty list both count as a leaf.
        return children == null || children.isEmpty();
    }
}
