package regions;

import java.util.List;

import tree.TreeNode;

/**
 * A level of the geo tree: a Region and its child RegionNodes (null for a city).
 */
public class RegionNode extends TreeNode {
    public RegionNode(Region value, List<RegionNode> children) {
        super(value, children);
    }
}
