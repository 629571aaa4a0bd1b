/*
 * Checks under Robolectric that a row made by createView with a holder carries that holder as its
 * tag, that the ViewRef field is bound to the view with its id, and that a click calls the holder
 * method named in onClick. It also checks that a recycled row is reused and rebound.
 */
package cn.alravan.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.alravan.anno.ViewRef;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QBaseAdapterTest {

    static class RowHolder extends AbstractViewHolder {
        @ViewRef(id = android.R.id.text1, onClick = "onTextClick")
        TextView text;
        int clicks;

        void onTextClick(View v) {
            clicks++;
        }
    }

    static class RowAdapter extends QBaseAdapter<String> {
        /**
         * Robolectric's application context is enough to inflate the platform row layout.
         */
        Context ctx = RuntimeEnvironment.getApplication();

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated only when none is offered for reuse, which is the path that
                // the second getView call below skips.
                convertView = createView(ctx, android.R.layout.simple_list_item_1, new RowHolder());
            }
            ((RowHolder) convertView.getTag()).text.setText((String) getItem(position));
            return convertView;
        }
    }

    @Test
    public void rowsBindTheirHolderAndCallTheNamedMethodOnClick() {
        RowAdapter adapter = new RowAdapter();
        assertEquals(0, adapter.getCount());
        // Called with no items, addDataFirst adds nothing, so the count comes from the two items
        // added directly to mData.
        adapter.addDataFirst();
        adapter.mData.addAll(Arrays.asList("a", "b"));
        assertEquals(2, adapter.getCount());

        View row = adapter.getView(0, null, null);
        RowHolder holder = (RowHolder) row.getTag();
        assertSame(row.findViewById(android.R.id.text1), holder.text);
        assertEquals("a", holder.text.getText().toString());
        holder.text.performClick();
        assertEquals(1, holder.clicks);

        // Getting back the very view that was passed in shows that the row was reused and that its
        // existing holder was rebound to item 1.
        assertSame(row, adapter.getView(1, row, null));
        assertEquals("b", holder.text.getText().toString());
        assertEquals("b", adapter.getItem(1));
        // The expected id equals the position here.
        assertEquals(1, adapter.getItemId(1));
    }
}
