// Stand-in for RecyclerTreeView's LayoutItemType (tellh.com.recyclertreeview_lib): the layout a tree item is shown with.
package tellh.com.recyclertreeview_lib;

public interface LayoutItemType {
    int getLayoutId();
}
