// Stand-in for the HListView library's AdapterView, which no registry serves: a view showing an adapter's items.
package it.sephiroth.android.library.widget;

import android.view.View;
import android.widget.Adapter;

public interface AdapterView<T extends Adapter> {

    interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    T getAdapter();
}
