// Stand-in for RecyclerTreeView's TreeViewBinder (tellh.com.recyclertreeview_lib): makes and fills the view holder for one layout of tree item.
package tellh.com.recyclertreeview_lib;

import android.support.v7.widget.RecyclerView;
import android.view.View;

@SuppressWarnings("rawtypes")
public abstract class TreeViewBinder<VH extends RecyclerView.ViewHolder> implements LayoutItemType {

    public abstract VH provideViewHolder(View itemView);

    public abstract void bindView(VH holder, int position, TreeNode node);

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View rootView) {
            super(rootView);
        }

        protected <T extends View> T findViewById(int id) {
            return itemView.findViewById(id);
        }
    }
}
