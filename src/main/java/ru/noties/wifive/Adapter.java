/*
 * Backs the chat list with the chat table. It holds one cursor of row ids, and each row shown runs
 * a fresh query for that id through DataSource, binds it and closes it. Whenever the count changes
 * between zero and non-zero, the hosting context, which must implement WiFiveAdapterInterface, is
 * told whether to show an empty view. Message text gets image spans for smiley names, and tapping
 * a sender's name sends that name to the host. Call doQuery after the table changes and
 * closeCursor when the adapter is discarded.
 */
package ru.noties.wifive;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

public class Adapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Cursor cursor;
    private DataSource dataSource;
    private Calendar calendar;
    private DateFormat dateFormat;
    /**
     * Row count reported to the list, taken from the id cursor in doQuery; setSize can override it
     * without re-querying.
     */
    private int size;
    private List<Smiley> smileys;
    private Context context;
    private WiFiveAdapterInterface adapterInterface;
    private String systemMessageNewUser;
    private SpannableString spannableString;

    /**
     * Last emptiness state sent to the host, so the callback fires only on a change.
     */
    private boolean isEmpty = false;

    public Adapter(Context context, DataSource dataSource) {

        this.dataSource = dataSource;
        calendar = Calendar.getInstance();
        dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        doQuery();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        smileys = SmileyHelper.getSmileys();
        this.context = context;
        // The context must implement WiFiveAdapterInterface, otherwise this cast throws
        // ClassCastException.
        adapterInterface = (WiFiveAdapterInterface) context;
        systemMessageNewUser = this.context.getResources().getString(R.string.chat_new_user);
        spannableString = new SpannableString(systemMessageNewUser);
        // Underlines characters 0 to 6 of the new-user string, so that string must be at least 6
        // characters long or setSpan throws.
        spannableString.setSpan(new UnderlineSpan(), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    }

    /**
     * Closes any previous id cursor before replacing it, so no cursor is leaked across requeries,
     * then refreshes the list.
     */
    public void doQuery() {
        if (cursor != null) {
            cursor.close();
        }
        cursor = dataSource.getAllRowsIds();
        this.size = cursor.getCount();
        notifyDataSetChanged();
    }

    /**
     * Closes the id cursor, once the adapter is discarded.
     */
    public void closeCursor() {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Changes only the reported count; getItem still reads the current cursor, so positions past
     * its end return null.
     */
    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public int getCount() {
        // Evaluated on each count query; the host hears about emptiness only when it flips, e.g.
        // size 0 after 3 rows gives one isAdapterEmpty(true) call, and later rows give one
        // isAdapterEmpty(false).
        if (size == 0) {
            if (!isEmpty) {
                isEmpty = true;
                // true - if we need to show tvEmpty view
                adapterInterface.isAdapterEmpty(isEmpty);
            }
        } else {
            if (isEmpty) {
                isEmpty = false;
                adapterInterface.isAdapterEmpty(isEmpty);
            }
        }
        return size;
    }

    /**
     * Returns a new single-row cursor from the id at this position, or null if the position is
     * outside the id cursor; the caller must close it.
     */
    @Override
    public Cursor getItem(int position) {
        if (cursor != null && cursor.moveToPosition(position)) {
            final long id = cursor.getLong(0);
            return dataSource.getRowById(id);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(0);
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Cursor rowCursor = getItem(position);

        // If the row cannot be found, the incoming convertView is returned unchanged, and it may
        // be null.
        if (rowCursor != null) {

            // A query by id returns at most one row, so moving to first places the cursor on it.
            rowCursor.moveToFirst();

            final View view = convertView == null ? newView(parent) : convertView;
            bindView(rowCursor, view, position);

            // Closed right after binding because getItem opens a new query for every call.
            rowCursor.close();

            convertView = view;

        }

        return convertView;

    }

    private View newView(ViewGroup parent) {

        final View view = inflater.inflate(R.layout.adapter_item, parent, false);

        final ViewHolder holder = new ViewHolder();
        holder.tvName = (TextView) view.findViewById(R.id.adapter_item_name);
        holder.tvTime = (TextView) view.findViewById(R.id.adapter_item_time);
        holder.tvMessage = (TextView) view.findViewById(R.id.tv_message);
        holder.parent = (LinearLayout) view.findViewById(R.id.adapter_item_parent);
        view.setTag(holder);

        return view;

    }

    private void bindView(Cursor rowCursor, View view, int position) {

        final ViewHolder holder = (ViewHolder) view.getTag();

        // With all columns selected, indexes follow the table definition: 0 _id, 1 sender_ip, 2
        // sender_name, 3 message, 4 time.
        calendar.setTimeInMillis(rowCursor.getLong(4));
        final String name = rowCursor.getString(2);

        // Rows whose sender name equals the new-user string are system messages. They get the
        // underlined name, no smiley spans and no click listener, not even a recycled row's.
        if (systemMessageNewUser.equals(name)) {
            holder.tvName.setText(spannableString);
            holder.tvMessage.setText(rowCursor.getString(3));
            holder.tvName.setOnClickListener(null);
        } else {
            holder.tvName.setText(name);
            holder.tvMessage.setText(getFormattedMessage(rowCursor.getString(3)));
            holder.tvName.setOnClickListener(nameOnClickListener(name));
        }

        holder.tvTime.setText(dateFormat.format(calendar.getTime()));

        // Even and odd positions get alternating background colours, e.g. rows 0 and 2 share one
        // colour, rows 1 and 3 the other.
        if (position % 2 == 0) {
            holder.parent.setBackgroundColor(context.getResources().getColor(R.color.even_adapter_item));
        } else {
            holder.parent.setBackgroundColor(context.getResources().getColor(R.color.odd_adapter_item));
        }

    }

    /**
     * For each known smiley, each occurrence of its name in the message gets an image span over
     * exactly that text. For example, a two-character name found at 2 and 7 gets spans 2–4 and
     * 7–9. The next search starts at index + 1, so overlapping matches are also spanned.
     */
    private SpannableString getFormattedMessage(String message) {

        final SpannableString spannableString = new SpannableString(message);

        for (Smiley smiley : smileys) {
            if (message.contains(smiley.getName())) {
                final String smileyName = smiley.getName();
                int index = message.indexOf(smileyName);
                while (index >= 0) {
                    spannableString.setSpan(new ImageSpan(context, smiley.getResId()), index, index + smileyName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = message.indexOf(smileyName, index + 1);
                }
            }
        }

        return spannableString;

    }

    /**
     * Each row gets its own listener capturing its name, so a recycled view never inserts the
     * previous row's name.
     */
    private View.OnClickListener nameOnClickListener(final String name) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapterInterface.addToInputText(name);
            }
        };
    }

    /**
     * Callbacks the hosting context implements: emptiness changes and a request to add a sender's
     * name to the input field.
     */
    public interface WiFiveAdapterInterface {
        public void isAdapterEmpty(boolean isEmpty);
        public void addToInputText(String name);
    }

    private class ViewHolder {
        LinearLayout parent;
        TextView tvName;
        TextView tvTime;
        TextView tvMessage;
    }

}
