package br.com.lanvitec.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Contacts list. The A–Z index comes from the adapter's SectionIndexer through the standard fast
 * scroller, which ContactsFragment turns on.
 */
public class IndexableListView extends ListView {

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
