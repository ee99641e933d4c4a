// Stand-in for RecyclerTreeView's TreeNode (tellh.com.recyclertreeview_lib): one node of an expandable tree.
package tellh.com.recyclertreeview_lib;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class TreeNode<T extends LayoutItemType> {
    private final T content;
    private TreeNode parent;
    private List<TreeNode> childList;
    private boolean isExpand;

    public TreeNode(T content) {
        this.content = content;
        this.childList = new ArrayList<>();
    }

    public T getContent() {
        return content;
    }

    public List<TreeNode> getChildList() {
        return childList;
    }

    public TreeNode addChild(TreeNode node) {
        if (childList == null) {
            childList = new ArrayList<>();
        }
        childList.add(node);
        node.parent = this;
        return this;
    }

    public boolean isLeaf() {
        return childList == null || childList.isEmpty();
    }

    public boolean isExpand() {
        return isExpand;
    }

    /** 0 for a root, one more for each level below it. */
    int getHeight() {
        return parent == null ? 0 : parent.getHeight() + 1;
    }

    void setExpand(boolean expand) {
        isExpand = expand;
    }
}
