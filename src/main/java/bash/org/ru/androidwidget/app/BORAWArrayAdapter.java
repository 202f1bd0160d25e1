/*
 * Supplies the source names to the action-bar list and builds each drop-down row itself. It
 * inflates the drop-down layout with a factory that swaps the layout's TextView or CheckedTextView
 * for a BORAWNavListItemView, then lets the superclass bind the name. mDropDownResource follows
 * the layout given to the constructor and to every later setDropDownViewResource call, so rows
 * built here use the same layout the superclass would use.
 */
package bash.org.ru.androidwidget.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Adapter of the action-bar source list. Its drop-down rows are BORAWNavListItemView, which keeps
 * the controls up while the list is open.
 */
public class BORAWArrayAdapter extends ArrayAdapter<String> {
    private static final String LOG_TAG = "BORAWArrayAdapter";

    private int mDropDownResource;

    public BORAWArrayAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
        mDropDownResource = resource;
    }

    @Override
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
        // Kept in step with the superclass, so rows inflated in getDropDownView pick up the new
        // layout too.
        mDropDownResource = resource;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // With no recycled row, or a recycled row of another class, a new row is inflated; a
        // BORAWNavListItemView is passed straight on for reuse.
        if (!(convertView instanceof BORAWNavListItemView)) {
            // The drop-down layout's TextView is inflated as a BORAWNavListItemView, keeping the
            // layout's style and size.
            Context ctx = parent != null ? parent.getContext() : getContext();
            // A cloned inflater is used because a factory can be set only once per inflater, and
            // the context's shared inflater may already have one.
            LayoutInflater inflater = LayoutInflater.from(ctx).cloneInContext(ctx);
            inflater.setFactory(new LayoutInflater.Factory() {
                @Override
                public View onCreateView(String name, Context context, AttributeSet attrs) {
                    // Returning null for every other tag lets the inflater create those views the
                    // usual way.
                    return "TextView".equals(name) || "CheckedTextView".equals(name) ? new BORAWNavListItemView(context, attrs) : null;
                }
            });
            // attachToRoot is false because the list adds the row to itself.
            convertView = inflater.inflate(mDropDownResource, parent, false);
        }
        // The superclass reuses the row and sets the source's name on it.
        return super.getDropDownView(position, convertView, parent);
    }
}
