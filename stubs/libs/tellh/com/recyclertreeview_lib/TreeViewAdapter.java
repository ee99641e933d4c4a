// Stand-in for RecyclerTreeView's TreeViewAdapter (tellh.com.recyclertreeview_lib): shows the expanded part of a tree as a list; a tap expands or collapses a node.
package tellh.com.recyclertreeview_lib;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class TreeViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnTreeNodeListener {
        /** Returning true stops the adapter from toggling the node. */
        boolean onClick(TreeNode node, RecyclerView.ViewHolder holder);

        void onToggle(boolean isExpand, RecyclerView.ViewHolder holder);
    }

    private static final int INDENT_PX = 30;

    private final List<TreeNode> displayNodes = new ArrayList<>();
    private final List<? extends TreeViewBinder> viewBinders;
    private OnTreeNodeListener onTreeNodeListener;
    private boolean collapseChildWithParent;

    public TreeViewAdapter(List<TreeNode> nodes, List<? extends TreeViewBinder> viewBinders) {
        this.viewBinders = viewBinders;
        if (nodes != null) {
            addDisplayNodes(nodes);
        }
    }

    public void refresh(List<TreeNode> treeNodes) {
        displayNodes.clear();
        addDisplayNodes(treeNodes);
        notifyDataSetChanged();
    }

    public void ifCollapseChildWhileCollapseParent(boolean toCollapseChild) {
        collapseChildWithParent = toCollapseChild;
    }

    public void setOnTreeNodeListener(OnTreeNodeListener onTreeNodeListener) {
        this.onTreeNodeListener = onTreeNodeListener;
    }

    @Override
    public int getItemViewType(int position) {
        return displayNodes.get(position).getContent().getLayoutId();
    }

    @Override
    public int getItemCount() {
        return displayNodes.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return binderFor(viewType).provideViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        TreeNode node = displayNodes.get(position);
        holder.itemView.setPaddingRelative(node.getHeight() * INDENT_PX, 3, 3, 3);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int clicked = holder.getAdapterPosition();
                if (clicked == RecyclerView.NO_POSITION) {
                    return;
                }
                TreeNode selected = displayNodes.get(clicked);
                if (onTreeNodeListener != null && onTreeNodeListener.onClick(selected, holder)) {
                    return;
                }
                if (selected.isLeaf()) {
                    return;
                }
                if (selected.isExpand()) {
                    notifyItemRangeRemoved(clicked + 1, removeChildNodes(selected, clicked + 1));
                } else {
                    notifyItemRangeInserted(clicked + 1, addChildNodes(selected, clicked + 1));
                }
                notifyItemChanged(clicked);
            }
        });
        binderFor(node.getContent().getLayoutId()).bindView(holder, position, node);
    }

    private TreeViewBinder binderFor(int layoutId) {
        for (TreeViewBinder binder : viewBinders) {
            if (binder.getLayoutId() == layoutId) {
                return binder;
            }
        }
        throw new IllegalStateException("No TreeViewBinder for layout " + layoutId);
    }

    /** Adds each node and, under the expanded ones, their shown descendants. */
    private void addDisplayNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            displayNodes.add(node);
            if (node.isExpand() && !node.isLeaf()) {
                addDisplayNodes(node.getChildList());
            }
        }
    }

    /** Expands the node and shows its children (and theirs, where expanded); returns how many. */
    private int addChildNodes(TreeNode node, int at) {
        node.setExpand(true);
        int added = 0;
        for (Object child : node.getChildList()) {
            TreeNode childNode = (TreeNode) child;
            displayNodes.add(at + added, childNode);
            added++;
            if (childNode.isExpand() && !childNode.isLeaf()) {
                added += addChildNodes(childNode, at + added);
            }
        }
        return added;
    }

    /** Collapses the node and hides all rows below it; returns how many. */
    private int removeChildNodes(TreeNode node, int at) {
        int removed = countShown(node);
        displayNodes.subList(at, at + removed).clear();
        node.setExpand(false);
        if (collapseChildWithParent) {
            collapseDescendants(node);
        }
        return removed;
    }

    private void collapseDescendants(TreeNode node) {
        for (Object child : node.getChildList()) {
            TreeNode childNode = (TreeNode) child;
            childNode.setExpand(false);
            collapseDescendants(childNode);
        }
    }

    /** Counts the rows shown below an expanded node. */
    private int countShown(TreeNode node) {
        int count = 0;
        for (Object child : node.getChildList()) {
            TreeNode childNode = (TreeNode) child;
            count++;
            if (childNode.isExpand()) {
                count += countShown(childNode);
            }
        }
        return count;
    }
}
